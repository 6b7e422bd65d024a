/*
 * Lets the user browse folders from the external storage root and returns the chosen folder's path
 * in the data extra of the result. Each move rebuilds the sorted list of visible subfolders, plus
 * any game.oge when the show_oge extra is set, and the list adapter shows them. In game.oge mode
 * the select button is hidden, so an OK result comes only from tapping a game.oge entry, which
 * returns the folder that holds it.
 */
package oge.ogp.ogetool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PathChooserActivity extends Activity
{
    private TextView mTvPath;
    private String mPath;
    private ArrayList<String> mDirList;
    private boolean bShowOge;
    Intent receivedIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fp_main_layout);
        mTvPath = (TextView) findViewById(R.id.fp_tv_location);

        // Start at the external storage root
        mPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Get the extra parameters
        receivedIntent = getIntent();
        // Shows game.oge files by default when the extra is missing.
        bShowOge = receivedIntent.getBooleanExtra("show_oge", true);
        String title = receivedIntent.getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.fp_tv_title)).setText(title);
        }

        // if select oge or dir
        if (bShowOge)
            findViewById(R.id.fp_btn_select).setVisibility(View.GONE);

        mDirList = new ArrayList<>();
        loadList();
    }

    private void loadList()
    {
        try
        {
            File dir = new File(mPath);
            mTvPath.setText("当前路径 : " + dir.getAbsolutePath());
            mDirList.clear();

            // listFiles() returns null for unreadable folders; the resulting exception is caught
            // and the cleared list is shown.
            for (File f : dir.listFiles())
            {
                // Hidden entries, whose names start with a dot, are never listed.
                if (f.getName().startsWith("."))
                    continue;

                // Other plain files are left out, so tapping an item either opens a folder or
                // picks game.oge.
                if (f.isDirectory())
                    mDirList.add(f.getName());
                else if (bShowOge && f.getName().equals("game.oge"))
                    mDirList.add(f.getName());
            }

            Collections.sort(mDirList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        showList();
    }

    void showList()
    {
        // create custom adapter that shows folders/game.oge in directory
        try
        {
            // A new adapter and click listener are set each time the list is reloaded.
            FolderAdapter dataAdapter = new FolderAdapter(this, mDirList);

            ListView lv = (ListView) findViewById(R.id.fp_listView);
            lv.setAdapter(dataAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    listClick(i);
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void listClick(int which)
    {
        String sel = mDirList.get(which);
        if (sel.equals("game.oge"))
            select(null);
        else {
            // Opens a folder by appending the tapped name to the path; the path is built from
            // names only and is never canonicalised.
            mPath = mPath + File.separator + sel;
            loadList();
        }
    }

    @Override
    public void onBackPressed()
    {
        goBack(null);
    }

    public void goBack(View view)
    {
        if (mPath == null || mPath.equals("") || mPath.equals("/"))
            return;
        // Takes the text before the last slash and keeps at least /, so /storage/emulated/0 gives
        // /storage/emulated and /sdcard gives /.
        int index = mPath.lastIndexOf('/');
        String parentPath = mPath.substring(0, Math.max(index, 1));
        File file = new File(parentPath);
        // A parent folder that cannot be listed is not opened, so the view stays where it is.
        if (file.listFiles() == null)
            return;

        mPath = parentPath;
        loadList();
    }

    public void select(View view)
    {
        // mPath is the folder being shown, not a file, even when this is called from a game.oge
        // tap.
        receivedIntent.putExtra("data", mPath);
        setResult(Activity.RESULT_OK, receivedIntent);
        finish();
    }

    public void cancel(View view) {
        setResult(Activity.RESULT_CANCELED, receivedIntent);
        finish();
    }
}
