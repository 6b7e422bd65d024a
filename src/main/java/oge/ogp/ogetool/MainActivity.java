/*
 * Runs the tool's main screen. The unpack and pack buttons set a mode, make sure storage
 * permissions are granted, then open the folder chooser, and the folder it returns is handed to
 * the unpack or pack routine on a new thread. Log lines from that work arrive through the static
 * handler and are appended to the log view on the UI thread. The mode stays nonzero from the
 * button press until the work ends or the chooser or permission request is refused, and back only
 * closes the screen while it is zero.
 */
package oge.ogp.ogetool;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity
{
    private static final String NeedPermission[] = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Set in onCreate and used by OgeFunc.appendMsg to post log lines from the worker thread.
     */
    static Handler sHandler;
    public static final int MSG_APPEND_LOG = 0x1001;
    private TextView mTvLog;
    /**
     * 0 is idle, 1 is unpack and 2 is pack. It is volatile because the worker thread resets it to
     * 0 while the UI thread reads it.
     */
    private volatile int mFunc = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("OGE封包工具 v1.0");

        findViewById(R.id.btn_unpack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAndRun(1);
            }
        });

        findViewById(R.id.btn_pack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAndRun(2);
            }
        });

        mTvLog = (TextView) findViewById(R.id.logView);
        sHandler = new HandlerWrapper(this);
    }

    private boolean checkAllPermission()
    {
        // Every permission is checked, and the result is false if any one of them is not granted.
        boolean b = true;
        for (String p : NeedPermission)
        {
            int hasPermission = ActivityCompat.checkSelfPermission(this, p);
            if (hasPermission != PackageManager.PERMISSION_GRANTED)
                b = false;
        }
        return b;
    }

    private void checkAndRun(int func)
    {
        mFunc = func;

        // on android sdk >= 6.0, check Android permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!checkAllPermission())
            {
                // if not all permission are granted, check request
                ActivityCompat.requestPermissions(this, NeedPermission, 1);
                return;
            }
        }
        // goto selectPath() on permission checked
        selectPath();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permissions are re-checked instead of reading grantResults, so a partial grant
        // counts as a refusal.
        if (checkAllPermission())
            selectPath();
        else {
            // A refusal resets mFunc, as a cancelled chooser does, so back can exit again.
            mFunc = 0;
            Toast.makeText(this, "无法读取文件，权限不足", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK) {
            mFunc = 0;
            return;
        }

        findViewById(R.id.page1).setVisibility(View.GONE);
        findViewById(R.id.page2).setVisibility(View.GONE);
        findViewById(R.id.logView).setVisibility(View.VISIBLE);
        // The chooser puts the chosen folder path in the data extra.
        final String path = data.getExtras().getString("data");

        new Thread()
        {
            @Override
            public void run()
            {
                // Any mode other than 1 packs.
                if (mFunc == 1) {
                    OgeFunc.unpack(path);
                }
                else {
                    OgeFunc.pack(path);
                }
                mFunc = 0;
            }
        }.start();
    }

    private void selectPath()
    {
        Intent intent = new Intent(this, PathChooserActivity.class);
        // Unpack lets the chooser list game.oge files and hides its select button; pack shows only
        // folders.
        intent.putExtra("show_oge", mFunc == 1);
        if (mFunc == 1) {
            intent.putExtra("title", "选择game.oge");
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed()
    {
        // While any mode is set, back does nothing.
        if (mFunc == 0)
            finish();
    }

    // 防止handler导致的内存泄漏问题
    private static class HandlerWrapper extends Handler
    {
        private final WeakReference<MainActivity> mOwner;

        private HandlerWrapper(MainActivity owner)
        {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MainActivity act = mOwner.get();
            if (act != null)
            {
                // 追加处理日志
                if (msg.what == MSG_APPEND_LOG)
                {
                    TextView tv = act.mTvLog;
                    tv.append(msg.obj.toString());
                    tv.append("\n");
                    // Scrolls so the last line stays visible: with 30 lines of 40 px in an 800 px
                    // view, offset is 1200 and the view scrolls to 400.
                    int offset = tv.getLineCount() * tv.getLineHeight();
                    if(offset > tv.getHeight())
                    {
                        tv.scrollTo(0, offset - tv.getHeight());
                    }
                }
            }
            super.handleMessage(msg);
        }
    }
}
