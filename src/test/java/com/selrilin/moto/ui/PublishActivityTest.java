/*
 * Tests the screen that publishes a topic with photos. A camera capture is simulated by writing
 * bytes to the file the screen asked the camera to fill and then returning RESULT_OK. Publishing
 * uploads the photo, deletes the local file and stores the topic on user 1. The title and text
 * checks run in a fixed order, and the photo rows hold at most four items each.
 */
package com.selrilin.moto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest extends ScreenTest {

    /**
     * Signs in as user 1 and passes "7" as the id extra, which every test here uses.
     */
    private PublishActivity open() {
        signIn("1");
        return Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("id", "7")).setup().get();
    }

    /**
     * The three bytes only need to exist, since the screen gets no picture data in the result
     * intent. The null data makes the screen read the file it named in EXTRA_OUTPUT.
     */
    private static File photo(PublishActivity a) throws Exception {
        a.takePhoto();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        return file;
    }

    private static void save(PublishActivity a, String title, String text) {
        ((EditText) a.findViewById(R.id.publish_model_et)).setText(title);
        ((EditText) a.findViewById(R.id.publish_intro_et)).setText(text);
        a.findViewById(R.id.publish_save).performClick();
    }

    /**
     * The local photo must be gone once the screen finishes. The stored topic must carry the title
     * and an /upload/ path.
     */
    @Test
    public void publishesTopicWithPhoto() throws Exception {
        PublishActivity a = open();
        File file = photo(a);
        save(a, "周日环岛骑行", "早上八点在海珠广场集合出发");
        waitUntil(a::isFinishing);
        assertFalse(file.exists());
        String topic = server.state.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("topic").get(0).toString();
        assertTrue(topic.contains("\"title\":\"周日环岛骑行\"") && topic.contains("/upload/"));
    }

    /**
     * The checks run in this order: title missing, title outside 5 to 20 characters, text missing,
     * text outside 10 to 1000 characters. A 3-character title fails the second check, and a
     * 6-character title with 3 characters of text fails the last.
     */
    @Test
    public void checksTitleAndText() {
        PublishActivity a = open();
        String[][] cases = {{"", "", "请输入标题"}, {"短标题", "", "标题必须在5~20个字"},
                {"周日环岛骑行", "", "请输入帖子内容"}, {"周日环岛骑行", "太短了", "帖子内容必须在10~1000个字"}};
        for (String[] c : cases) {
            save(a, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * After eight photos the second row holds four items and the third row none. Deleting an item
     * from the first row leaves two rows.
     */
    @Test
    public void showsAtMostEightImageItemsAndRemovesOne() throws Exception {
        PublishActivity a = open();
        for (int i = 0; i < 8; i++) {
            photo(a);
        }
        ViewGroup rows = a.findViewById(R.id.publish_img_ll);
        assertEquals(4, ((ViewGroup) rows.getChildAt(1)).getChildCount());
        assertEquals(0, ((ViewGroup) rows.getChildAt(2)).getChildCount());
        rows.getChildAt(0).findViewById(R.id.add_img_item_delete).performClick();
        assertEquals(2, rows.getChildCount());
    }
}
