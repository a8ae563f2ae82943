/*
 * Shows a seven-step tutorial slideshow. onViewCreated fills three parallel lists of images,
 * descriptions and step titles, and the two arrow listeners move a shared position index through
 * them, updating the image and both texts together. The image set depends on the stored "bahasa"
 * preference, while the texts come from string resources. Arrow visibility follows position, and
 * the finish button appears only on the last step, where finishing clears the first-run flag and
 * hands control to the host activity.
 */
package mobi.minoto.shinkenjuku.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;

public class TutorialFragment extends Fragment {
    private static final String TAG = "TutorialFragment";
    /**
     * gambar, deskripsi and title are parallel lists: entry i of each belongs to step i, and each
     * gets seven entries (0 to 6) in onViewCreated, so position indexes all three.
     */
    ArrayList<Integer> gambar = new ArrayList<>();
    ArrayList<String> deskripsi = new ArrayList<>();
    ArrayList<String> title = new ArrayList<>();
    ImageView btnKiri, btnKanan, gmbrTutorial;
    SharedPreferences mPrefs;
    /**
     * Index of the step on screen, from 0 to 6; both arrow listeners read and change it, and the
     * finish button resets it to 0.
     */
    int position = 0;
    TextView titleTutor, descTutor, selesai;
    int REQUEST_OVERLAY_PERMISSION = 400;
    int REQUEST_AUTO_START = 500;

    public static TutorialFragment newInstance() {
        Bundle args = new Bundle();
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root are not resolved
        // against the container.
        return inflater.inflate(R.layout.tutorial, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyApplication.getInstance().trackScreenView("Tutorial");
        mPrefs = getActivity().getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);

        btnKiri = (ImageView) view.findViewById(R.id.btnKiri);
        btnKanan = (ImageView) view.findViewById(R.id.btnKanan);
        gmbrTutorial = (ImageView) view.findViewById(R.id.gambarTutorial);
        selesai = (TextView) view.findViewById(R.id.btnSelesai);
        // An unset preference falls back to "en" and gets the first image set; any other value
        // gets the _id set. The third slide uses the same drawable in both sets.
        if (mPrefs.getString("bahasa", "en").equalsIgnoreCase("en")) {
            gmbrTutorial.setImageResource(R.drawable.image_settings);
            gambar.add(R.drawable.image_settings);
            gambar.add(R.drawable.slide_2);
            gambar.add(R.drawable.icon_pass_me);
            gambar.add(R.drawable.image_lock_apps);
            gambar.add(R.drawable.image_select_apps);
            gambar.add(R.drawable.image_complete);
            gambar.add(R.drawable.image_quiz_results);
        } else {
            gmbrTutorial.setImageResource(R.drawable.image_settings_id);
            gambar.add(R.drawable.image_settings_id);
            gambar.add(R.drawable.slide_2_id);
            gambar.add(R.drawable.icon_pass_me);
            gambar.add(R.drawable.image_lock_apps_id);
            gambar.add(R.drawable.image_select_apps_id);
            gambar.add(R.drawable.image_complete_id);
            gambar.add(R.drawable.image_quiz_results_id);

        }
        titleTutor = (TextView) view.findViewById(R.id.titleText);
        descTutor = (TextView) view.findViewById(R.id.descTutorial);
        deskripsi.add(getResources().getString(R.string.tutorial_desc1));
        deskripsi.add(getResources().getString(R.string.tutorial_desc2));
        deskripsi.add(getResources().getString(R.string.tutorial_desc3));
        deskripsi.add(getResources().getString(R.string.tutorial_desc4));
        deskripsi.add(getResources().getString(R.string.tutorial_desc5));
        deskripsi.add(getResources().getString(R.string.tutorial_desc6));
        deskripsi.add(getResources().getString(R.string.tutorial_desc7));
        MyLogShow.e("Bahasa", mPrefs.getString("bahasa", "en"));
        // Each title is the step label followed by a 1-based number, so index 0 holds the label
        // plus " 1".
        title.add(getResources().getString(R.string.tutorial_step) + " 1");
        title.add(getResources().getString(R.string.tutorial_step) + " 2");
        title.add(getResources().getString(R.string.tutorial_step) + " 3");
        title.add(getResources().getString(R.string.tutorial_step) + " 4");
        title.add(getResources().getString(R.string.tutorial_step) + " 5");
        title.add(getResources().getString(R.string.tutorial_step) + " 6");
        title.add(getResources().getString(R.string.tutorial_step) + " 7");
        // Advances one step and always re-shows the left arrow. From position 5 it shows entry 6,
        // sets position to 6, then hides this arrow and shows the finish button. Any exception is
        // only logged with its message.
        btnKanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (position < 7) {
                        gmbrTutorial.setImageResource(gambar.get(position + 1));
                        descTutor.setText(deskripsi.get(position + 1));
                        titleTutor.setText(title.get(position + 1));
                        btnKiri.setVisibility(View.VISIBLE);
                        position = position + 1;
                        if (position == 6) {
                            btnKanan.setVisibility(View.INVISIBLE);
                            selesai.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    MyLogShow.e(TAG, "" + e.getMessage());
                }
            }
        });

        // Goes back one step only when position is above 0. The two checks after the move run even
        // when nothing moved: at 0 the left arrow is hidden, and below 6 the finish button is
        // removed with GONE, so going from 6 to 5 hides it again.
        btnKiri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (position > 0) {
                        gmbrTutorial.setImageResource(gambar.get(position - 1));
                        descTutor.setText(deskripsi.get(position - 1));
                        titleTutor.setText(title.get(position - 1));
                        btnKanan.setVisibility(View.VISIBLE);
                        position = position - 1;
                    }
                    if (position == 0) {
                        btnKiri.setVisibility(View.INVISIBLE);
                    }
                    if (position < 6) {
                        selesai.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    MyLogShow.e(TAG, "" + e.getMessage());
                }
            }
        });
        // Resets position and writes isFirstTime as false with a synchronous commit, but only if
        // it is still true. Then it casts the host to HomePageActivity to call openHome, so any
        // other host activity makes the cast throw ClassCastException.
        selesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = 0;
                if (mPrefs.getBoolean("isFirstTime", true)) {
                    mPrefs.edit().putBoolean("isFirstTime", false).commit();
                }
                ((HomePageActivity) getActivity()).openHome();
            }
        });
    }
}
