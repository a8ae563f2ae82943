package mobi.minoto.shinkenjuku.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The city suggestions of an AutoCompleteTextView. ArrayAdapter filters the names, so getItem
 * gives the shown one; every row, in the list as in the drop-down, is the layout set with
 * setDropDownViewResource, showing the name in the given text view.
 */
public class MasterDataAdapter extends ArrayAdapter<String> {

    public MasterDataAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }
}
