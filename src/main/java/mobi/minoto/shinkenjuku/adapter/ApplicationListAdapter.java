package mobi.minoto.shinkenjuku.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.AppInfo;
import mobi.minoto.shinkenjuku.utils.SharedPreference;

/**
 * The installed apps, a row each with its icon, name and a checkbox bound to AppInfo.checked.
 * setLock stores the ticked ones as the locked list.
 */
public class ApplicationListAdapter extends RecyclerView.Adapter<ApplicationListAdapter.ViewHolder> {
    private final List<AppInfo> installedApps;
    private final Context context;

    public ApplicationListAdapter(List<AppInfo> installedApps, Context context, String requiredAppsType) {
        this.installedApps = installedApps;
        this.context = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        CheckBox appCheck;

        ViewHolder(View itemView) {
            super(itemView);
            appIcon = (ImageView) itemView.findViewById(R.id.appIcon);
            appName = (TextView) itemView.findViewById(R.id.appName);
            appCheck = (CheckBox) itemView.findViewById(R.id.appCheck);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AppInfo app = installedApps.get(position);
        holder.appIcon.setImageDrawable(app.getIcon());
        holder.appName.setText(app.getName());
        // the listener goes before the state, so recycling a row doesn't touch another app
        holder.appCheck.setOnCheckedChangeListener(null);
        holder.appCheck.setChecked(app.isChecked());
        holder.appCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setChecked(isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return installedApps.size();
    }

    public void checkAll() {
        setAll(true);
    }

    public void unCheckAll() {
        setAll(false);
    }

    private void setAll(boolean checked) {
        for (AppInfo app : installedApps) {
            app.setChecked(checked);
        }
        notifyDataSetChanged();
    }

    public void setLock() {
        new SharedPreference().removeAdapterLock(context, installedApps);
    }
}
