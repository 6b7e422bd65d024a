/*
 * Supplies the rows of the folder chooser's list. Each name in the list is shown in a freshly
 * inflated row, with a game icon for an entry named exactly game.oge and a folder icon for every
 * other entry.
 */
package oge.ogp.ogetool;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<String>
{
    private Activity mActivity;
    private ArrayList<String> mDataList;

    FolderAdapter(Activity activity, ArrayList<String> dataList)
    {
        super(activity, R.layout.fp_filerow, dataList);
        mActivity = activity;
        mDataList = dataList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not reused, so each row's text
        // and icon are set from scratch.
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.fp_filerow, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.fp_tv_name);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.fp_iv_icon);

        // change the icon for oge-file
        String s = mDataList.get(position);
        textView.setText(s);
        if (s.equals("game.oge")) {
            imageView.setImageResource(R.drawable.fp_game);
        }
        else {
            imageView.setImageResource(R.drawable.fp_folder);
        }

        return rowView;
    }
}
