package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {

    @Test
    public void opensWithTemplateItemsInItsList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomizeActivity.class);
        intent.putExtra("width", 40);
        intent.putExtra("height", 30);
        intent.putExtra("templateData", "[{\"type\":\"text\",\"text\":\"品名\",\"x\":200,\"y\":300,\"font\":74},"
                + "{\"type\":\"qrcode\",\"text\":\"QR\",\"x\":200,\"y\":450,\"width\":230,\"height\":230,\"levelWidth\":4}]");
        CustomizeActivity activity = Robolectric.buildActivity(CustomizeActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_View);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("文本:品名", list.getAdapter().getItem(0));
    }
}
