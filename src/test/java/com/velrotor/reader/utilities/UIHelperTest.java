/*
 * Checks that UIHelper.setListViewHeightBasedOnChildren gives a ListView with an empty adapter a
 * height of 0.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

    @Test
    public void aListWithNoRowsGetsNoHeight() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        // The height starts at 300, so a final value of 0 shows that the helper overwrote it.
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1));
        // A non-zero divider height shows that no divider is counted when there are no rows.
        list.setDividerHeight(2);

        UIHelper.setListViewHeightBasedOnChildren(list);

        assertEquals(0, list.getLayoutParams().height);
    }
}
