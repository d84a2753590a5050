/*
 * Shows a full-screen dialog with a brand image and a list of category names, lets the user pick
 * one, and stores the choice. The list comes from updateCategories or, failing that, from the
 * CATEGORIES_DATA argument. The inner ViewAdapter draws one radio row per entry, using the shared
 * fields isSelected and selectedLangIndex to mark the chosen row. Tapping a row records its index
 * and reveals the setup button. Pressing that button dismisses every dialog of this class, passes
 * the index plus 3 to the attached IssuesFragment and saves the same value in SharedPreferences,
 * while screen orientation stays locked from onCreate until onDestroy.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FullScreenBrandImageOnLibrary extends DialogFragment {

    public static final String BRAND_CATEGORY_PREF = "brand_selected_pref";
    public static final String CATEGORIES_DATA = "CategoriesData";
    public static final String CATEGORY_NUMBER_PREF = "category_pref";
    public static final String FRAG_NAME = "FullScreenBrandImageOnLibrary";

    /**
     * Stays false until a row is tapped, so no row is drawn as checked before the user chooses.
     */
    public boolean isSelected;
    public ArrayList<String> categoriesList;
    /**
     * Position in categoriesList of the tapped row; it is only meaningful once isSelected is true.
     */
    public int selectedLangIndex;
    public Button setupBtn;
    public ViewAdapter adapter;
    /**
     * Set only by updateCategories; if it is null, applySelectedCategory still saves the choice
     * but notifies no fragment.
     */
    public IssuesFragment issuesFragment;

    public static FullScreenBrandImageOnLibrary newInstance() {
        return new FullScreenBrandImageOnLibrary();
    }

    /**
     * Any orientation other than portrait, including an undefined one, is locked as landscape.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Orientation is handed back to the sensor, whatever the activity had requested before the
     * lock.
     */
    private void unlockScreenOrientation() {
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        lockScreenOrientation();
        // The theme set here is what getTheme returns in onCreateDialog, so the full-screen style
        // must be set before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);

        Bundle bundle = getArguments();
        // A list already set through updateCategories is kept. Otherwise it comes from
        // CATEGORIES_DATA, and if there is none the adapter shows zero rows.
        if (bundle != null && categoriesList == null) {
            categoriesList = bundle.getStringArrayList(CATEGORIES_DATA);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.full_screen_brand_image_view, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recyclerview_setup);
        setupBtn = v.findViewById(R.id.next_btn_setup);
        // The button stays hidden and disabled until selectCategory reveals it on the first row
        // tap.
        setupBtn.setEnabled(false);
        setupBtn.setVisibility(View.GONE);
        ImageView imageView = v.findViewById(R.id.brand_splash_image);
        // getIdentifier returns 0 when the drawable does not exist; the checks below then leave
        // the layout's own image in place.
        int tabletRId = getResources().getIdentifier("initial_category", "drawable", getContext().getPackageName());
        int smartphoneRId = getResources().getIdentifier("smartphone_initial_category", "drawable", getContext().getPackageName());
        if (MIBUtils.isTablet(getActivity())) {
            if (tabletRId != 0) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), tabletRId, null));
            }
        } else {
            if (smartphoneRId != 0) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), smartphoneRId, null));
            }
        }
        final Button categoryBtn = v.findViewById(R.id.brand_splash_category_spinner);

        final RelativeLayout viewSpinner = v.findViewById(R.id.view_spinner);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ViewAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        setupBtn.setOnClickListener(
                view -> applySelectedCategory(view));
        // Toggle the category spinner
        categoryBtn.setOnClickListener(view -> {
            if (viewSpinner.getVisibility() == View.GONE) {
                viewSpinner.setVisibility(View.VISIBLE);
            } else {
                viewSpinner.setVisibility(View.GONE);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        unlockScreenOrientation();
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public final void onBackPressed() {
                // Back finishes the whole activity instead of only closing the dialog, so the user
                // cannot get past this screen without choosing.
                FullScreenBrandImageOnLibrary.this.getActivity().finish();
            }
        };
    }


    private void applySelectedCategory(View v) {
        // The search starts from the activity's manager so that instances nested in child managers
        // are found as well.
        FragmentManager parentFragmentManager = getActivity().getSupportFragmentManager();
        dismissAllDialogs(parentFragmentManager);

        // Show progress dialog
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.loading_data_dialog), false, true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Update IssuesFragment's selected category
        if (issuesFragment != null) {
            // The stored value is offset by 3 from the list position; for example, tapping the
            // third row (index 2) sends 5 here and saves 5 below.
            issuesFragment.doUpdateLib(selectedLangIndex + 3);
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(BRAND_CATEGORY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CATEGORY_NUMBER_PREF, selectedLangIndex + 3);
        // apply writes asynchronously, so a read made right after this may still see the old value
        // in memory only.
        editor.apply();

        progressDialog.dismiss();
    }

    /**
     * Walks the fragment tree depth-first, descending into each fragment's child manager. Every
     * instance of this class it meets is dismissed, including the one running this method.
     * dismissAllowingStateLoss avoids an exception when state has already been saved.
     */
    private void dismissAllDialogs(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof FullScreenBrandImageOnLibrary) {
                ((FullScreenBrandImageOnLibrary) fragment).dismissAllowingStateLoss();
            }
            dismissAllDialogs(fragment.getChildFragmentManager());
        }
    }


    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ViewHolder> {
        private LayoutInflater mInflater;

        public ViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout viewContainer;

            public TextView viewTxt;

            public RadioButton toggleBtn;

            public ViewHolder(View itemView) {
                super(itemView);

                viewContainer = itemView.findViewById(R.id.dialog_view_container);
                viewTxt = itemView.findViewById(R.id.recy_dialog_txt);
                toggleBtn = itemView.findViewById(R.id.recy_dialog_radio_btn);
            }
        }

        @NotNull
        @Override
        public ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.full_screen_dialog_items, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Assumes categoriesList is non-null here; getItemCount returns 0 when it is null, so
            // no rows are bound in that case.
            String category = categoriesList.get(position);
            holder.viewTxt.setText(category);
            // Both branches reset the radio button and typeface, because recycled holders keep the
            // state of the row they last showed.
            if (isSelected && selectedLangIndex == position) {
                holder.toggleBtn.setChecked(true);
                holder.viewTxt.setTypeface(null, Typeface.BOLD);
            } else {
                holder.toggleBtn.setChecked(false);
                holder.viewTxt.setTypeface(null, Typeface.NORMAL);
            }
            // Select the category when the item is tapped
            holder.viewContainer.setOnClickListener(
                    view -> selectCategory(holder, view));
        }

        private void selectCategory(final ViewHolder holder,
                                    View v) {
            setupBtn.setEnabled(true);
            // Redraws every row so that the previously checked row is cleared and the new one
            // becomes bold.
            notifyDataSetChanged();
            setupBtn.setVisibility(View.VISIBLE);
            // The index is found by text, so if two categories share a name, the first one's index
            // is stored.
            selectedLangIndex = categoriesList.indexOf(holder.viewTxt.getText().toString());
            isSelected = true;
        }

        @Override
        public int getItemCount() {
            return categoriesList != null ? categoriesList.size() : 0;
        }
    }

    /**
     * May be called before or after the view exists. Before, onCreate keeps this list over the
     * argument bundle. After, the adapter is refreshed so that the rows match the new list.
     */
    public void updateCategories(ArrayList<String> newCategories, IssuesFragment issues) {
        this.issuesFragment = issues;
        this.categoriesList = newCategories;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
