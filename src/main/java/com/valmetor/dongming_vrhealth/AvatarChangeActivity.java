/*
 * Opens the system content picker as soon as it starts, reads the chosen image fully into memory,
 * attaches it to the current user as an AVFile under icon, and saves the user in the background.
 * The screen has no layout of its own, and every path ends in finish(). The caller learns of a
 * change only through result code 1; a cancel, a read error or a save failure leaves the default
 * result.
 */
package com.valmetor.dongming_vrhealth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 更换头像: picks an image and saves it as the current user's icon; result code 1 when changed
 */
public class AvatarChangeActivity extends AppCompatActivity {

    public static int AvatarResultCode = 102;
    /**
     * Request code for the picker; onActivityResult does not compare it, because this screen
     * starts only that one request.
     */
    private final int PickRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PickRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no Uri, closes the screen with no result set.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream; for
            // example, a 10000-byte image takes reads of 4096, 4096 and 1808 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The put changes only the local user object; the saveInBackground below is what sends
            // it.
            AVUser.getCurrentUser().put("icon", new AVFile("avatar", out.toByteArray()));
        } catch (Exception e) {
            Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    setResult(1);
                    Toast.makeText(AvatarChangeActivity.this, "头像修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AvatarChangeActivity.this, "头像修改失败 -> " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }
}
