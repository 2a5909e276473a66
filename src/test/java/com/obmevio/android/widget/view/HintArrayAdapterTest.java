/*
 * Checks that the adapter keeps a hint row at position 0 and shifts real items down by one, so
 * getCount is the item count plus one and getItem(0) is null.
 */
package com.obmevio.android.widget.view;

import android.widget.TextView;

import com.obmevio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HintArrayAdapterTest {

    @Test
    public void rowZeroIsTheHintAndItemsAreShiftedByOne() {
        HintArrayAdapter<String> adapter = new HintArrayAdapter<>(RuntimeEnvironment.getApplication(), R.layout.item_dropdown_more, "Pick one");
        adapter.setDropDownViewResource(R.layout.item_dropdown);
        assertEquals(1, adapter.getCount());

        adapter.addAll(Arrays.asList("a", "b"));
        // Two items plus the hint give 3, and getItem(2) is the second item, b.
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertEquals("b", adapter.getItem(2));
        assertEquals("Pick one", ((TextView) adapter.getView(0, null, null)).getText().toString());
        assertEquals("a", ((TextView) adapter.getDropDownView(1, null, null)).getText().toString());

        // clear removes the items but keeps the hint row, so the count falls back to 1.
        adapter.clear();
        assertEquals(1, adapter.getCount());
    }
}
