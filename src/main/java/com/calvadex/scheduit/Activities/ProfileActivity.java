/*
 * Shows the signed-in user's profile from the shared ScheduitData store and lets the user edit it.
 * onCreate binds the views, picks a random cover image and wires the listeners. onResume fills
 * every view through populateProfile, so changes made in the edit screens appear when the user
 * comes back. Edit buttons route by view tag to edit screens, while location and profile-picture
 * changes come back through onActivityResult, which updates the stored user and sends it to
 * ScheduitAPI. Pull-to-refresh fetches the user by email, rebuilds career info, then loads
 * registration data to rebuild the selected industries and available sectors before repainting on
 * the UI thread.
 */
package com.calvadex.scheduit.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvadex.scheduit.Objects.CareerInfo;
import com.calvadex.scheduit.Objects.Industry;
import com.calvadex.scheduit.Objects.IndustrySector;
import com.calvadex.scheduit.Objects.Interfaces.IAPICallBackToActivity;
import com.calvadex.scheduit.Objects.Interfaces.IActivity;
import com.calvadex.scheduit.Objects.Interfaces.IPickImageLocally;
import com.calvadex.scheduit.Objects.Interfaces.IPopupMessageOK;
import com.calvadex.scheduit.Objects.PickImageLocallyAsync;
import com.calvadex.scheduit.Objects.Place;
import com.calvadex.scheduit.Objects.User;
import com.calvadex.scheduit.R;
import com.calvadex.scheduit.ScheduitApplication;
import com.calvadex.scheduit.Utils.ScheduitAPI;
import com.calvadex.scheduit.Utils.ScheduitData;
import com.calvadex.scheduit.Utils.ScheduitUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements IActivity, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Holds this activity so anonymous listeners and API callbacks can pass it as a Context
     * without qualifying the outer instance.
     */
    private Activity act;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult branch on, so each one
     * must stay distinct.
     */
    private final int LOCATION_REQUEST_CODE = 200;
    private final int CHANGE_PROFILE_PICTURE_REQUEST_CODE = 201;
    private final int MEDIA_PERMISSION_REQUEST_CODE = 202;

    private ImageView imgProfilePicture;
    private ImageView imgChangePicture;
    private ImageView imgProfilePictureChanged;
    private ImageView imgCoverPhoto;
    private ImageView imgIndustry;
    private ImageView imgIndustry1;
    private ImageView imgIndustry2;
    private ImageView imgIndustry3;

    private TextView txtDisplayName;
    private TextView txtHeadline;
    private TextView txtSummary;
    private TextView txtIndustry;
    private TextView txtIndustry1;
    private TextView txtIndustry2;
    private TextView txtIndustry3;
    private TextView txtSector;
    private TextView txtExpertisePosition;
    private TextView txtLocation;
    private TextView txtHomeLocation;

    private FlowLayout flSkills;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content.
        // The overlay lets the cover photo sit under the translucent action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);     // Let the ActionBar overlay the content

        super.onCreate(savedInstanceState);

        // Black with alpha 100 out of 255, so the bar stays see-through over the cover image.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
        setContentView(R.layout.activity_profile);

        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getElementsReferences must run after setContentView, or findViewById finds nothing.
        // Display setup and listeners then rely on those references.
        getElementsReferences();
        setElementsDisplays();
        setElementsListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repopulated on every resume, not only on create, so values saved by the edit activities
        // or by a refresh are shown on return.
        populateProfile();

        Localytics.tagScreen("Profile View");

        // The flag is set outside this class and cleared right after the snackbar, so the message
        // appears only once per password change.
        if (ScheduitApplication.justCameFromPasswordChange) {
            Snackbar.make(imgProfilePicture, "Password changed", Snackbar.LENGTH_SHORT).show();
            ScheduitApplication.justCameFromPasswordChange = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:

                // Up simply finishes this activity, which returns to whichever screen launched it
                // rather than to a fixed parent.
                finish();

                retValue = true;

                break;

            case R.id.settings:

                Intent intent = new Intent();

                intent.setClass(act, SettingsActivity.class);

                startActivity(intent);

                retValue = true;

                break;

            default:
                // Items this menu does not handle are passed to the superclass.
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void getElementsReferences() {
        imgProfilePicture = (ImageView) findViewById(R.id.imgProfilePicture);
        imgChangePicture = (ImageView) findViewById(R.id.imgChangePicture);
        imgProfilePictureChanged = (ImageView) findViewById(R.id.imgProfilePictureChanged);
        txtDisplayName = (TextView) findViewById(R.id.txtDisplayName);
        txtIndustry1 = (TextView) findViewById(R.id.txtIndustry1);
        txtIndustry2 = (TextView) findViewById(R.id.txtIndustry2);
        txtIndustry3 = (TextView) findViewById(R.id.txtIndustry3);
        txtLocation = (TextView) findViewById(R.id.txtLocation);

        txtHeadline = (TextView) findViewById(R.id.txtHeadline);
        txtSummary = (TextView) findViewById(R.id.txtSummary);
        txtHomeLocation = (TextView) findViewById(R.id.txtHomeLocation);
        txtIndustry = (TextView) findViewById(R.id.txtIndustry);
        txtSector = (TextView) findViewById(R.id.txtSector);
        txtExpertisePosition = (TextView) findViewById(R.id.txtExpertisePosition);

        flSkills = (FlowLayout) findViewById(R.id.flSkills);

        imgIndustry = (ImageView) findViewById(R.id.imgIndustry);
        imgIndustry1 = (ImageView) findViewById(R.id.imgIndustry1);
        imgIndustry2 = (ImageView) findViewById(R.id.imgIndustry2);
        imgIndustry3 = (ImageView) findViewById(R.id.imgIndustry3);

        imgCoverPhoto = (ImageView) findViewById(R.id.imgCoverPhoto);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    public void setElementsDisplays() {
        Random rand = new Random();
        // nextInt(5) returns 0 to 4, so the result is 1 to 5. For example, 3 builds the name
        // "cover_3", which getIdentifier resolves to a drawable id in this package.
        int randomImage = rand.nextInt(5) + 1;

        imgCoverPhoto.setImageDrawable(ContextCompat.getDrawable(act, act.getResources().getIdentifier("cover_" + randomImage, "drawable", act.getPackageName())));

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The pull distance before a refresh starts, and the spinner's end offset (from 0 to 200),
        // so it appears below the overlaid action bar.
        swipeRefreshLayout.setDistanceToTriggerSync(50);
        swipeRefreshLayout.setProgressViewOffset(false, 0, 200);
    }

    @Override
    public void setElementsListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);

        // The picker opens at once only if storage permission is already held. Otherwise
        // hasMediaPermission fires a request, and the picker opens later from
        // onRequestPermissionsResult.
        imgChangePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hasMediaPermission()) {

                    loadMediaPicker();
                }
            }
        });

    }

    /**
     * Asks for any image through a chooser, limited to content on the device. The picked item
     * comes back in onActivityResult under CHANGE_PROFILE_PICTURE_REQUEST_CODE.
     */
    private void loadMediaPicker() {

        Intent getIntent = new Intent();
        getIntent.setType("image/*");
        getIntent.setAction(Intent.ACTION_GET_CONTENT);
        getIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(getIntent, "Complete action using"), CHANGE_PROFILE_PICTURE_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The length check matters because grantResults comes back empty when the permission
        // dialog is interrupted, and indexing it would throw.
        if ( requestCode == MEDIA_PERMISSION_REQUEST_CODE && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {

            loadMediaPicker();
        } else {
            // After a denial, a false rationale flag means the system will no longer prompt, for
            // example after the user chose not to be asked again. So the popup points the user to
            // the app settings instead.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( act, Manifest.permission.READ_EXTERNAL_STORAGE );

            if (!showRationale) {
                ScheduitUtils.getInstance().showMessage(act, "Permission denied", "You have denied Scheduit permission to access photos, media and files on your device. You can grant permissions from the app permission settings.", new IPopupMessageOK() {
                    @Override
                    public void dismissed() {
                    }
                });
            }
        }
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts the
     * asynchronous permission request and returns false, so the caller must not open the picker
     * itself.
     */
    private boolean hasMediaPermission() {

        boolean retValue = false;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MEDIA_PERMISSION_REQUEST_CODE);
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MEDIA_PERMISSION_REQUEST_CODE);
            }

        } else {

            retValue = true;
        }

        return retValue;
    }

    /**
     * Reads every value from ScheduitData. It expects a current user, a selected industry, career
     * info, and at least three selected industries, because indexes 0 to 2 are read directly and a
     * shorter list throws IndexOutOfBoundsException.
     */
    private void populateProfile() {
        txtDisplayName.setText(ScheduitData.getInstance(act).getCurrentUser().getDisplayName());
        txtHeadline.setText(ScheduitData.getInstance(act).getCurrentUser().getHeadline());
        txtSummary.setText(ScheduitData.getInstance(act).getCurrentUser().getSummary());
        txtIndustry.setText(ScheduitData.getInstance(act).getSelectedIndustry().getName());

        List<Industry> selectedIndustries = ScheduitData.getInstance(act).getSelectedIndustries();
        txtIndustry1.setText(selectedIndustries.get(0).getName());
        txtIndustry2.setText(selectedIndustries.get(1).getName());
        txtIndustry3.setText(selectedIndustries.get(2).getName());

        // The stored sector may be either a numeric id or a display name.
        String sector = ScheduitData.getInstance(act).getCareerInfo().getSector();

        try {
            // The parse is only a test. For example, "12" parses and is replaced by the name
            // looked up for that id, while a name such as "Retail" throws NumberFormatException
            // and falls to the catch.
            Integer.parseInt(ScheduitData.getInstance(act).getCareerInfo().getSector());

            sector = ScheduitData.getInstance(act).getIndustrySectorNameById(sector);
        }
        catch (Exception e) {
            // Not a sector id; show the stored value as it is
        }

        txtSector.setText( sector );
        // Joins the two levels with a comma. For example, expertise "Senior" and position
        // "Manager" show as "Senior, Manager".
        txtExpertisePosition.setText(ScheduitData.getInstance(act).getCareerInfo().getExpertiseLevel() + ", " + ScheduitData.getInstance(act).getCareerInfo().getPositionLevel());
        txtLocation.setText(ScheduitData.getInstance(act).getCurrentUser().getHomeLocationName());

        // Only the avatar has a failure fallback, the empty profile picture. The industry images
        // below leave their view as it was when loading fails.
        ImageLoader.getInstance().displayImage(ScheduitData.getInstance(act).getCurrentUser().getAvatar200(), imgProfilePicture, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ImageView imageView = (ImageView)view;
                imageView.setImageResource(R.drawable.empty_profile_pic);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        ImageLoader.getInstance().displayImage(ScheduitData.getInstance(act).getSelectedIndustry().getPictureUrl(), imgIndustry, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        ImageLoader.getInstance().displayImage(ScheduitData.getInstance(act).getSelectedIndustries().get(0).getPictureUrl(), imgIndustry1, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        ImageLoader.getInstance().displayImage(ScheduitData.getInstance(act).getSelectedIndustries().get(1).getPictureUrl(), imgIndustry2, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        ImageLoader.getInstance().displayImage(ScheduitData.getInstance(act).getSelectedIndustries().get(2).getPictureUrl(), imgIndustry3, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        // Clears old chips first, because this method runs on every resume and refresh and would
        // otherwise add duplicate skills.
        flSkills.removeAllViews();

        // A null skills list leaves the flow layout empty.
        if (ScheduitData.getInstance(act).getCareerInfo().getSkills() != null) {

            for (String skill : ScheduitData.getInstance(act).getCareerInfo().getSkills()) {

                // Blank entries are skipped so no empty chips are drawn.
                if (!skill.equals("")) {

                    TextView txt = new TextView(act);
                    txt.setPadding(10, 10, 10, 10);
                    txt.setText(skill);
                    txt.setBackground(ContextCompat.getDrawable(act, R.drawable.rounded_corner_blue));
                    txt.setTextColor(ContextCompat.getColor(act, android.R.color.white));

                    // Each chip wraps its text, with 20 px of right margin and 5 px of bottom
                    // margin between chips as they wrap across rows.
                    org.apmem.tools.layouts.FlowLayout.LayoutParams params = new org.apmem.tools.layouts.FlowLayout.LayoutParams(org.apmem.tools.layouts.FlowLayout.LayoutParams.WRAP_CONTENT, org.apmem.tools.layouts.FlowLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 20, 5);

                    txt.setLayoutParams(params);

                    flSkills.addView(txt);
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view's tag, so every edit button needs a non-null tag matching one
     * of the cases. Most cases only choose a screen class and share the startActivity at the end.
     */
    public void btnEdit(View v) {
        Intent editIntent = new Intent();

        switch(v.getTag().toString()) {
            case "headline":

                editIntent.setClass(act, ProfileEditHeadlineActivity.class);

                break;

            case "summary":

                editIntent.setClass(act, ProfileEditSummaryActivity.class);

                break;

            case "skills":

                editIntent.setClass(act, ProfileEditSkillsActivity.class);

                break;

            case "expertiseposition":

                editIntent.setClass(act, ProfileEditExpertisePositionActivity.class);

                break;

            case "sector":

                editIntent.setClass(act, ProfileEditSectorActivity.class);

                break;

            // Location needs a result back, so it is started for result and returns early to skip
            // the shared startActivity. The CALLER extra tells the place screen who opened it.
            case "location":
                Intent intent = new Intent(act, AnnouncementPlaceActivity.class);
                intent.putExtra("CALLER", "PROFILE");

                startActivityForResult(intent, LOCATION_REQUEST_CODE);

                return;

            case "industry":
                // The same industry screen serves both buttons. NUMBER_OF_INDUSTRIES_TO_CHOOSE is
                // 1 for the main industry and 3 for the related industries shown in the three
                // slots.
                Intent industryInt = new Intent(act, ProfileEditIndustry.class);
                industryInt.putExtra("NUMBER_OF_INDUSTRIES_TO_CHOOSE", 1);

                startActivity(industryInt);

                return;

            case "industries":
                Intent industriesInt = new Intent(act, ProfileEditIndustry.class);
                industriesInt.putExtra("NUMBER_OF_INDUSTRIES_TO_CHOOSE", 3);

                startActivity(industriesInt);

                return;
        }

        startActivity(editIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving the profile unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == LOCATION_REQUEST_CODE) {
                // The place screen returns the chosen Place as a JSON string, which Gson turns
                // back into an object.
                String rawPlace = data.getStringExtra("PLACE");

                Gson gson = new Gson();
                Place place = gson.fromJson(rawPlace, Place.class);

                // The label is set right away, so the new location shows without waiting for the
                // network.
                txtLocation.setText(place.getName());

                User currentUser = ScheduitData.getInstance(act).getCurrentUser();

                // Copies the place id, country code, name and coordinates into the stored user.
                // The coordinates are kept as strings.
                currentUser.setHomeLocationId(place.getPlaceId());
                currentUser.setHomeLocationIso(place.getCountryIso());
                currentUser.setHomeLocationName(place.getName());
                currentUser.setHomeLocationLat(String.valueOf(place.getLatLng().latitude));
                currentUser.setHomeLocationLong(String.valueOf(place.getLatLng().longitude));

                // The user is saved locally before updateUser sends it. The callback ignores the
                // outcome, so the local change stays even if the upload fails.
                ScheduitData.getInstance(act).setCurrentUser(currentUser);

                ScheduitAPI.getInstance(act).updateUser(new IAPICallBackToActivity() {
                    @Override
                    public void APICallback(boolean success, int errorCode, String jsonData) {
                        // do nothing
                    }
                });
            } else if (requestCode == CHANGE_PROFILE_PICTURE_REQUEST_CODE) {

                // Every path through encoded dismisses this dialog, whether encoding fails, the
                // upload fails or the upload succeeds.
                final ProgressDialog dialog = ScheduitUtils.getInstance().showProgress(act, "Saving...");

                // The async task reports twice: bitmapResolved with a preview bitmap, and encoded
                // with the image as a string. An empty string means encoding failed.
                PickImageLocallyAsync pickImageLocallyAsync = new PickImageLocallyAsync(data, act, new IPickImageLocally() {
                    @Override
                    public void encoded(String encoding) {

                        if (encoding.equals("")) {

                            Snackbar.make(imgCoverPhoto, "Couldn't update profile picture. Please try again.", Snackbar.LENGTH_LONG).show();

                            ScheduitUtils.getInstance().dismissDialog(act, dialog);
                        } else {

                            // On success, the response's avatar200 field replaces the stored
                            // avatar URL, which populateProfile loads on the next resume or
                            // refresh.
                            ScheduitAPI.getInstance(act).transferImage(encoding, new IAPICallBackToActivity() {
                                @Override
                                public void APICallback(boolean success, int errorCode, String jsonData) {

                                    if (success) {

                                        try {
                                            JSONObject avatarData = new JSONObject(jsonData);

                                            User currUser = ScheduitData.getInstance(act).getCurrentUser();

                                            currUser.setAvatar200(avatarData.getString("avatar200"));

                                            ScheduitData.getInstance(act).setCurrentUser(currUser);
                                        } catch (Exception e) {
                                            // A missing avatar200 field or invalid JSON lands
                                            // here. The event is logged and the user is asked to
                                            // retry.
                                            ScheduitAPI.getInstance(act).logEvent("Get New User Avatar", 3, "");

                                            Snackbar.make(imgCoverPhoto, "Couldn't update profile picture. Please try again.", Snackbar.LENGTH_LONG).show();
                                        }
                                    } else {
                                        ScheduitAPI.getInstance(act).logEvent("Transfer Image", 3, "");

                                        Snackbar.make(imgCoverPhoto, "Couldn't update profile picture. Please try again.", Snackbar.LENGTH_LONG).show();
                                    }

                                    ScheduitUtils.getInstance().dismissDialog(act, dialog);
                                }
                            });
                        }
                    }

                    @Override
                    public void bitmapResolved(final Bitmap image) {
                        // The callback may arrive off the main thread, so the views are changed
                        // through runOnUiThread. The preview view replaces the remote avatar
                        // before the upload finishes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgProfilePictureChanged.setVisibility(View.VISIBLE);
                                imgProfilePicture.setVisibility(View.GONE);

                                imgProfilePictureChanged.setImageBitmap(image);
                            }
                        });
                    }
                });

                pickImageLocallyAsync.execute();
            }
        }
    }

    @Override
    public void onRefresh() {
        ScheduitAPI.getInstance(act).getUserByEmail(ScheduitData.getInstance(act).getCurrentUser().getUserEmail(), new IAPICallBackToActivity() {
            @Override
            public void APICallback(boolean success, int errorCode, final String jsonData) {
                if (success) {

                    final User currUser = new User(jsonData, true, "user");

                    ScheduitData.getInstance(act).setCurrentUser(currUser);

                    CareerInfo info = new CareerInfo();

                    // The short expertise and position values are 1-based indexes into the level
                    // arrays. For example, "2" becomes index 1, the second entry. A non-numeric
                    // value throws NumberFormatException here.
                    info.setExpertiseLevel(Arrays.asList(ScheduitData.getInstance(act).EXPERTISE_LEVELS).get(Integer.parseInt(currUser.getShortExpertise()) - 1));
                    info.setPositionLevel(Arrays.asList(ScheduitData.getInstance(act).POSITION_LEVELS).get(Integer.parseInt(currUser.getShortPosition()) - 1));
                    // The sector is stored in its short form, which populateProfile turns into a
                    // name when it is numeric.
                    info.setSector(currUser.getShortIndustrySector());
                    info.setSkills(Arrays.asList(currUser.getSkills()));

                    ScheduitData.getInstance(act).setCareerInfo(info);

                    // Requested only after the new user is stored, because industry matching below
                    // compares against that user's group ids.
                    ScheduitAPI.getInstance(act).getRegistrationData(new IAPICallBackToActivity() {
                        @Override
                        public void APICallback(boolean success, int errorCode, final String jsonData) {
                            if (success) {
                                try {
                                    JSONObject json = new JSONObject(jsonData);
                                    JSONArray industryArray = json.getJSONArray("groups");

                                    List<Industry> workingIndustries = new ArrayList<>();

                                    for (int i = 0; i < industryArray.length(); i++) {
                                        Industry industry = new Industry(industryArray.get(i).toString(), true);

                                        // The selected industry is the group whose id equals the
                                        // user's group. If none matches, the stored selection
                                        // keeps its previous value.
                                        if (industry.getId().equals(currUser.getShortIndustryGroup())) {
                                            ScheduitData.getInstance(act).setSelectedIndustry(industry);
                                        }

                                        // Related groups come as a comma list. For example,
                                        // "4,7,9" splits into three ids compared exactly, so
                                        // spaces after commas would stop a match.
                                        if ( Arrays.asList(currUser.getShortRelatedGroups().split(",")).contains(industry.getId()) ) {
                                            workingIndustries.add(industry);
                                        }
                                    }

                                    // The list follows the order of the server's groups array, not
                                    // the order of the user's related-groups string.
                                    ScheduitData.getInstance(act).setSelectedIndustries(workingIndustries);

                                    // Sectors are filtered against the selected industry set in
                                    // the loop above, so that loop must finish first.
                                    JSONArray sectorArray = json.getJSONArray("sectors");

                                    List<IndustrySector> availableIndustrySectors = new ArrayList<>();

                                    for (int i = 0; i < sectorArray.length(); i++) {
                                        JSONObject sectorJson = new JSONObject(sectorArray.get(i).toString());

                                        String groups = sectorJson.getString("groups");

                                        // The groups string is a comma-separated list of industry
                                        // ids, and a sector matches when the selected industry's id
                                        // is one of them.
                                        if (Arrays.asList(groups.split(",")).contains(ScheduitData.getInstance(act).getSelectedIndustry().getId())) {

                                            IndustrySector sector = new IndustrySector(sectorArray.get(i).toString());

                                            availableIndustrySectors.add(sector);
                                        }
                                    }

                                    ScheduitData.getInstance(act).setAvailableIndustrySectors(availableIndustrySectors);

                                    // populateProfile touches views, so it runs on the UI thread
                                    // along with stopping the spinner.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            populateProfile();

                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                } catch (final Exception e) {

                                    // Any JSON failure in parsing the registration data is logged
                                    // with the exception, and the spinner is stopped without
                                    // repainting.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ScheduitAPI.getInstance(act).logEvent("Get Registration Data", 5, e);

                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                }
                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    // When the user lookup fails, the response body is logged and the current
                    // profile stays on screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScheduitAPI.getInstance(act).logEvent("Get User By Email", 4, jsonData);

                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }
}
