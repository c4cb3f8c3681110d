/*
 * Runs the app's main screen: a ViewPager2 of tab fragments, toolbar search with suggestions, the
 * mini player and video window, subscription billing, ads and the startup update check. onCreate
 * builds the views, then either starts UpdateCheckTask when online or calls init at once; init
 * (also reached later through onUpdateCheckCompleted) decides limited mode with isLimited,
 * rewrites the TabsConfig positions when limited, attaches the pager adapter, and then starts
 * billing or the big banner. Billing answers go through setIsPremium, which shows or removes the
 * ads and rebuilds the options menu. onResume registers EventBus, binds PlaybackService when it is
 * already running and registers a connectivity receiver; onPause undoes all three and releases the
 * MediaController, so the event subscribers here only react while the activity is in the
 * foreground.
 */
package com.zenrorio.lfm;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdViewListener;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.android.CASBannerView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.PlayerControlView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.BillingEventListener;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;
import games.moisoni.google_iab.models.SubscriptionOfferDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jonathanfinerty.once.Once;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The activity is its own listener for the update check results, the feedback task results and the
 * buy button of PurchaseDialog, so each of those tasks and dialogs is handed this instance.
 */
public class MainActivity extends AppCompatActivity
        implements UpdateCheckTask.CheckListener,
        FeedbackTask.FeedbackListener, PurchaseDialog.PurchaseDialogListener
{
    /**
     * Set when the user dismisses the first denial warning; from then on the warning dialog stays
     * hidden for the rest of this activity instance.
     */
    boolean warnedPermissions=false;
    /**
     * Counts permission results that had at least one denial; once it passes 2 the dialog pointing
     * to the system settings is offered.
     */
    int permissionDenyCounter = 0;
    /**
     * Static so it survives a recreated activity in the same process; set in
     * onUpdateCheckCompleted and read by isLimited and onCreateOptionsMenu, which both treat an
     * unfinished check as limited.
     */
    public static boolean isCheckUpdateCompleted;
    // Set by UpdateCheckTask once the server's reply is in RestArchaeologyCornelis; LimitedModeGate reads it.
    public static volatile boolean isUpdateDataPopulated;
    /**
     * Android 13 and later split media access, so both the video and the audio permissions are
     * required; from 6.0 to 12 both storage permissions are required; below 6.0 permissions are
     * granted at install, so the answer is always true there.
     */
    public static boolean isPermissionsGranted(Context context){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU)
        {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
        {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else
            return true;
    }

    /**
     * Same version split as isPermissionsGranted, but on Android 13 and later only the video
     * permission counts; earlier versions still need both storage permissions.
     */
    public static boolean isVideoPermissionGranted(Context context){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU)
        {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        }else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
        {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else
            return true;
    }

    /**
     * Same version split as isPermissionsGranted, but on Android 13 and later only the audio
     * permission counts; earlier versions still need both storage permissions.
     */
    public static boolean isAudioPermissionGranted(Context context){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU)
        {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M)
        {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else
            return true;
    }

    /**
     * Opens this app's own details page in the system settings, built from a package: URI with
     * this package name; it is the way left to grant a permission after the runtime dialog has
     * been denied repeatedly.
     */
    public void openPermissionScreen()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Request codes used in this activity: 989 notifications, 133 both storage permissions, 134
     * media audio, 135 media video. Granted results refresh the tabs whose lists depend on that
     * access.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The notification request's result is dropped here, so it neither counts as a denial nor
        // shows the warnings nor refreshes any list.
        if (requestCode == 989)
        {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, leaves this true and is
        // treated as granted.
        boolean accessGranted = true;

        // The first denied entry ends the loop, so a result counts as one denial however many of
        // its permissions were refused.
        for (int permissionGranted: grantResults)
        {
            if (permissionGranted != PackageManager.PERMISSION_GRANTED)
            {
                accessGranted = false;
                permissionDenyCounter++;
                break;
            }
        }

        // Example: the counter reaches 3 on the third result with a denial, so from then on each
        // denial offers the settings page; below Android 6.0 there are no runtime permissions,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !accessGranted && permissionDenyCounter>2 )
        {
            new AlertDialog.Builder(getContext())
                    .setMessage(StringResolver.get(getContext(), R.string.ConstructionOrganizationLecole))
                    .setPositiveButton(StringResolver.get(getContext(), R.string.OsingRoofKurniawanBusiness), (dialog, which) ->
                    {
                        Toast.makeText(getContext(), StringResolver.get(getContext(), R.string.DenAfanasijCapitaPreservedRaya), Toast.LENGTH_LONG).show();
                        openPermissionScreen();

                    }).setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
        }

        // This warning shows on every denial until its OK button has been pressed once, and it can
        // appear together with the settings dialog above.
        if (accessGranted == false && warnedPermissions == false )
        {
            new AlertDialog.Builder(getContext())
                    .setMessage(StringResolver.get(getContext(), R.string.ArmyOriginallyHydromorphic))
                    .setNegativeButton(getString(android.R.string.ok), (dialog, which) ->
                    {
                        warnedPermissions = true;
                        dialog.dismiss();
                    }).show();
        }

        // Each fragment getter returns null when that tab has not been created, so only live
        // fragments are refreshed; a storage grant (133) covers audio and video alike, so all four
        // lists reload.
        if (requestCode == 133 && accessGranted)
        {
            LocalTracksFragment localTracksFragment = getLocalTracksFragment();
            if (localTracksFragment != null)
            {
                localTracksFragment.refresh();
            }

            LocalVideosFragment localVideosFragment = getLocalVideosFragment();
            if (localVideosFragment!= null)
            {
                localVideosFragment.refresh();
            }

            RemoteTracksFragment remoteTracksFragment = getRemoteTracksFragment();
            if (remoteTracksFragment != null)
            {
                remoteTracksFragment.refresh();
            }

            PlaylistsFragment playlistsFragment = getPlaylistsFragment();
            if (playlistsFragment!= null)
            {
                playlistsFragment.refresh();
            }
        }else if (requestCode == 134 && accessGranted)
        {
            LocalTracksFragment localTracksFragment = getLocalTracksFragment();
            if (localTracksFragment != null)
            {
                localTracksFragment.refresh();
            }
            PlaylistsFragment playlistsFragment = getPlaylistsFragment();
            if (playlistsFragment!= null)
            {
                playlistsFragment.refresh();
            }
            RemoteTracksFragment remoteTracksFragment = getRemoteTracksFragment();
            if (remoteTracksFragment != null)
            {
                remoteTracksFragment.refresh();
            }

        } else if (requestCode == 135 && accessGranted)
        {
            LocalVideosFragment localVideosFragment = getLocalVideosFragment();
            if (localVideosFragment!= null)
            {
                localVideosFragment.refresh();
            }
            RemoteTracksFragment remoteTracksFragment = getRemoteTracksFragment();
            if (remoteTracksFragment != null)
            {
                remoteTracksFragment.refresh();
            }
        }else
        {
            // Denied results of the codes above and any other request code end here and go to the
            // superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13; before that notifications
     * need no request, and once granted nothing is asked again.
     */
    private void requestNotificationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS}, 989);
        }
    }

    /**
     * Before Android 13 audio and video share the storage permissions and request code 133, so a
     * grant here reloads every media list, not only the tracks.
     */
    public void requestAudioPermissions()
    {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU)
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 134);
        }else
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 133);
        }
    }

    /**
     * Mirror of requestAudioPermissions for video: code 135 on Android 13 and later, the shared
     * storage request with code 133 before that.
     */
    public void requestVideoPermissions()
    {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU)
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 135);
        }else
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 133);
        }
    }

    /**
     * True from onCreate and onResume until onPause or onDestroy; showInterstitialIfNecessary
     * skips the interstitial while it is false.
     */
    private static boolean isRunning = false;
    public static boolean isRunning()
    {
        try {
            return isRunning;
        }catch (Exception e)
        {
            Logger.printStackTrace(e);
            return false;
        }
    }

    public static boolean isActive()
    {
        return isRunning();
    }

    /**
     * A smallest screen width of 600dp or more is taken as a tablet; the value does not change
     * when the device rotates.
     */
    public static boolean isTablet(MainActivity activity)
    {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The orientation the screen returns to when no video is on it
    public static int idleOrientation(MainActivity activity)
    {
        // Tablets are left to follow the sensor and the user's settings, while phones go back to
        // portrait.
        return isTablet(activity) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Looks at the capabilities of the currently active network only; no connectivity service, no
     * active network or any exception all give false.
     */
    public static boolean isVpnActive(Context context)
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }catch (Exception e){
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Each play event re-binds the control view to the service's player and updates the shown
     * track and the player's visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(Events.PlayEvent event)
    {
        updatePlayerControlView();
    }

    /**
     * Needs the update check to be finished or skipped, because isLimited reads
     * isCheckUpdateCompleted; when the app started offline and the check later completes, init
     * runs a second time and builds a new adapter.
     */
    private void init()
    {
        invalidateOptionsMenu();
        boolean isLimited = isLimited(this);
        // The saved decision is what onSaveInstanceState stores and onCreate restores for a
        // recreated activity.
        MainApplication.setLimited(isLimited);
        // In limited mode the static tab positions become a four-tab layout with the online tab at
        // 0; every fragment getter and menu rule reads these fields, so they must be set before
        // the adapter below is created.
        if (isLimited){
            TabsConfig.FRAGMENT_MAIN_POSITION = 0;
            TabsConfig.FRAGMENT_LOCAL_TRACKS_POSITION = 1;
            TabsConfig.FRAGMENT_PLAYLISTS_POSITION = 2;
            TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION = 3;
        }

        mViewPagerAdapter = new MainPagerAdapter(this);
        // With saving off, a recreated pager starts from the adapter and the page chosen on the
        // next lines instead of restoring an earlier position.
        viewPager.setSaveEnabled(false);
        // Keeps up to four pages on each side alive, so the getters that look fragments up by tag
        // usually find a fragment even for tabs that are not on screen.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(mViewPagerAdapter);
        // The first page shown is position 0 in limited mode and position 1 otherwise.
        viewPager.setCurrentItem(isLimited ? 0 : 1, false);

        new TabLayoutMediator(mTabLayout, viewPager,
                (tab, position) ->
                        tab.setText(TabsConfig.getTabString(position))
        ).attach();

        // Launch counter for full mode only; purchaseDialog shows only when this count is even, so
        // it is offered on every second launch at most.
        if (!isLimited)
        {
            int counter = prefs.getInt(StringResolver.get(this, R.string.ScholarsSumenepEditions), 0);
            counter++;
            prefs.edit().putInt(StringResolver.get(this, R.string.ScholarsSumenepEditions), counter).apply();
        }
        // When the package name differs from the expected one held in resources, billing is never
        // started and the big banner fills the ad area; isPremium then stays false.
        if (isPackageNameModified())
        {
            showBigBanner();
        }else
        {
            initBilling();
        }

        requestNotificationPermission();
        checkBatterySaver();
    }

    /**
     * Saves the limited-mode decision under the same key onCreate looks for, so a recreated
     * activity keeps the same tab layout before the update check answers again.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(StringResolver.get(this, R.string.SeparateMaleAnalysis), MainApplication.getLimitedString());
    }

    private void initDialogs()
    {
    }

    /**
     * Called when billing acknowledges a purchase: confirms it with a toast, rebuilds the menu and
     * removes the ads; ToastCompat failures are only logged.
     */
    private void onPurchase()
    {
        try {
            ToastCompat.makeText(getContext(), StringResolver.get(getContext(), R.string.MoreEncompassedHoldCornelisYingyai), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
        invalidateOptionsMenu();
        hideAd();
    }

    /**
     * Ads start through initAds, which runs at most once per activity instance because of
     * adsInited.
     */
    private void showAd()
    {
        initAds();
    }

    /**
     * Empties the ad container, which holds both the CAS banner and the custom banner, then
     * destroys the CAS banner; errors from destroy are only logged.
     */
    private void hideAd()
    {
        if (mAds != null)
            mAds.removeAllViews();
        try {
            if (bannerView != null)
                bannerView.destroy();
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }

    /**
     * productInfo holds the "monthly" subscription once products are fetched, and purchaseInfo the
     * first active subscription, later used for the manage-subscription link.
     */
    BillingConnector billingConnector;
    ProductInfo productInfo;
    PurchaseInfo purchaseInfo;
    /**
     * Single switch for premium state. Not premium: when the product is known, the custom banner
     * shows and, outside limited mode, the purchase dialog may appear; then ads start. Premium:
     * ads are removed. The menu is rebuilt either way because the buy and manage items depend on
     * this flag.
     */
    private void setIsPremium(boolean isPremium)
    {
        this.isPremium = isPremium;
        if (!isPremium)
        {

            if (productInfo !=null)
            {
                showCustomBanner();
                if (!isLimited(this))
                {
                    purchaseDialog();
                }
            }
            showAd();
        }
        else{
            hideAd();
        }

        supportInvalidateOptionsMenu();
    }
    /**
     * Main-thread handler that fires billingRunnable 10 seconds after billing starts;
     * onProductsFetched and onBillingError cancel it.
     */
    Handler billingHandler = new Handler(Looper.getMainLooper());
    // Falls back to the non-premium state when billing has not connected in time
    Runnable billingRunnable = () -> {
        try
    {
        // Only a connector that is still not ready counts as a timeout: setIsPremium runs again
        // with the current value so its ads or no-ads side effects happen anyway (true keeps ads
        // hidden after a recent purchase), and the connector is released.
        if (billingConnector != null && !billingConnector.isReady())
        {
            setIsPremium(this.isPremium);
            if (billingConnector!= null)
            billingConnector.release();
        }
    }
    catch (Exception e){
            Logger.printStackTrace(e);
        }};
    /**
     * Starts subscription billing. The stored purchase time can make the user premium at once,
     * missing Play services ends in the non-premium state, and otherwise the connector's callbacks
     * decide, with billingRunnable as the fallback if nothing answers.
     */
    private void initBilling() {
        try {
            // A purchase acknowledged within the last hour counts as premium right away
            long lat = prefs.getLong("ppt", 0);
            // The time must lie in the past and less than 3600000 ms (one hour) ago. Example:
            // acknowledged 30 minutes ago gives premium now; two hours ago waits for billing's own
            // answer.
            if (lat > 0 && lat < System.currentTimeMillis())
            {
                if (System.currentTimeMillis() - lat < 3600000  )
                {
                    setIsPremium(true);
                }
            }

            try {
                // Without Google Play services billing cannot connect, so the user is treated as
                // non-premium and ads start; an exception from the check itself is only logged and
                // billing is tried anyway.
                int state =  GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
                if (state!= ConnectionResult.SUCCESS)
                {
                    setIsPremium(false);
                    return;
                }
            }catch (Exception e){
                Logger.printStackTrace(e);
            }
            // The connector gets the key string from resources (trimmed) and the two subscription
            // ids, acknowledges and consumes purchases itself and connects at once; its answers
            // arrive through the listener set next.
            billingConnector = new BillingConnector(getApplicationContext(),
                    StringResolver.getString(R.string.PercentSultanatesTakeover).trim())
                    .setSubscriptionIds(Arrays.asList("monthly", "monthly_premium"))
                    .autoAcknowledge()
                    .autoConsume()
                    .enableLogging()
                    .connect();
            billingConnector.setBillingEventListener(new BillingEventListener() {
                @Override
                public void onProductsFetched(@NonNull List<ProductInfo> list) {
                    try {
                        if (billingHandler != null)
                            billingHandler.removeCallbacks(billingRunnable);
                        // Only the product with id "monthly" is kept; if none matches, productInfo
                        // stays null and setIsPremium(false) then shows neither the custom banner
                        // nor the purchase dialog.
                        for (ProductInfo p: list)
                        {
                            if (p.getProduct().equals("monthly"))
                                productInfo = p;
                        }

                    }catch (Exception e)
                    {
                        Logger.printStackTrace(e);
                    }
                }

                @Override
                public void onProductsPurchased(@NonNull List<PurchaseInfo> list) {

                }

                @Override
                public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase) {
                    // Stores the acknowledgement time under "ppt", which initBilling reads to
                    // treat the user as premium during the next hour before billing answers.
                    onPurchase();
                    prefs.edit().putLong("ppt", System.currentTimeMillis()).apply();
                }

                @Override
                public void onPurchaseConsumed(@NonNull PurchaseInfo purchase) {

                }

                @Override
                public void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases) {
                    // Only the subscription list decides premium: any active subscription makes
                    // the user premium and its first entry is kept, while an empty list means
                    // non-premium.
                    if (productType != ProductType.SUBS)
                        return;
                    try {
                        if (!purchases.isEmpty()) {
                            setIsPremium(true);
                            purchaseInfo = purchases.get(0);
                        }else
                            setIsPremium(false);
                    }catch (Exception e){
                        Logger.printStackTrace(e);
                    }
                }

                @Override
                public void onBillingError(@NonNull BillingConnector billingConnector, @Nullable BillingResponse billingResponse) {
                    // A billing error cancels the timeout and starts ads without changing
                    // isPremium, so a premium state set from the stored purchase time stays.
                    ToastCompat.makeText(getContext(), billingResponse.getErrorType().toString(), Toast.LENGTH_SHORT).show();
                    billingHandler.removeCallbacks(billingRunnable);
                    showAd();
                }
            });
            // Arms the 10-second fallback once the listener is in place.
            billingHandler.postDelayed(billingRunnable, 10000);
        } catch (Exception e) {
            // Failure to build or connect the connector is shown as a toast with the message, and
            // ads start.
            ToastCompat.makeText(getContext(), "IAP E:" + e.getMessage(), Toast.LENGTH_LONG).show();
            Logger.printStackTrace(e);
           showAd();
        }
    }


   boolean isPremium = false;
   public boolean saveOnExit = false;

    /**
     * Starts the subscription flow for the fetched product; with no connector or no fetched
     * product the call throws and the message is shown as a toast.
     */
    private void purchase()
    {
        try{
            billingConnector.subscribe(this, productInfo.getProduct());
        }catch (Exception e){
            Logger.printStackTrace(e);
            ToastCompat.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private ImageView mPlayerHide;
    private TextView mPlayerTitle;
    private RelativeLayout mAds;
    private LinearLayout mPlayer;
    private AppBarLayout mAppBarLayout;

    void hidePlayer(){
        // A video keeps the sheet while the audio session has nothing; else it goes as the mini player
        if (playerSheetManager != null) {
            if (playerSheetManager.holdsVideo())
                return;
            playerSheetManager.collapseToMini();
        }
        // mPlayer is the same player_sheet view that playerSheetManager drives, so this hides the
        // whole sheet after it has been collapsed.
        if (mPlayer != null)
            mPlayer.setVisibility(View.GONE);
        if (mPlayerHide != null)
            mPlayerHide.setVisibility(View.GONE);
    }

    /**
     * Only makes the sheet and its close button visible; it does not expand the sheet.
     */
    void showPlayer(){
        if (mPlayer != null)
            mPlayer.setVisibility(View.VISIBLE);
        if (mPlayerHide != null)
            mPlayerHide.setVisibility(View.VISIBLE);
    }
    /**
     * FLAG_DEBUGGABLE is set on debuggable builds; if the flags cannot be read the build counts as
     * not debuggable.
     */
    static boolean isDebugMode(Context context) {

        try {
            return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }catch (Exception e){
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Decides limited mode. Limited when the stored server flag is set, the build is debuggable or
     * the signature check fails. Otherwise isTurkeyLocal gives full mode at once; after the update
     * check, full mode needs isTurkishIP; before the check finishes, limited. Example: release
     * build, valid signature, non-matching locale, check done, IP flag true: false, so full mode.
     */
    public static boolean isLimited(Context context)
    {
        boolean result = RestArchaeologyCornelis.getBoolean(context, StringResolver.get(context, R.string.SeparateMaleAnalysis), false);
        boolean isTRlang = isTurkeyLocal(context);
        boolean isTReligioIP = isTurkishIP(context);
        boolean isValidSign = isSignatureValid(context);
        boolean isDebugMode = isDebugMode(context);
        if (result || isDebugMode || !isValidSign)
        {
            return true;
        }else if (isTRlang)
        {
            return false;
        }else  if (isCheckUpdateCompleted)
        {
            if (!isTReligioIP)
            {
                return true;
            }else
                return false;
        }
        return  true;
    }

    /**
     * Reads a boolean stored in RestArchaeologyCornelis under a key from resources; false when it
     * has not been stored.
     */
    public static boolean isTurkishIP(Context context) {

        return RestArchaeologyCornelis.getBoolean(context, StringResolver.get(context, R.string.AustronesianMajorMingling), false);
    }

    static boolean laterSelected = false;

    /**
     * An exception from the validator counts as a valid signature, so a failing check does not by
     * itself switch on limited mode.
     */
    public static boolean isSignatureValid(Context context)
    {
        try {
            return new SignatureValidator().validateAppSignature(context);
        }
        catch (Exception e)
        {
            Logger.printStackTrace(e);
            return true;
        }
    }

    /**
     * Locale.toString gives language and country, e.g. "en_US", lowercased here to "en_us"; the
     * result is true when it contains the resource text, and any exception gives false.
     */
    public static boolean isTurkeyLocal(Context context)
    {
        try {
            String lang = context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.ENGLISH);
            return lang.contains(StringResolver.get(context, R.string.DensityCirebonHinduismGeriatricCenters));
        }catch (Exception ignored){
            return false;
        }
    }

    /**
     * Null context, no connectivity service or no active network all give false; a network that
     * exists but is not connected also gives false.
     */
    public static boolean isOnline(Context context) {

        if (context == null)
            return false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }


    /**
     * Type 0 gives the public Music directory; every other value gives the public Movies
     * directory.
     */
    public static File getDir(int type)
    {
        if (type == 0)
        {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }else
        {
            return  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
    }


    /**
     * True once per new version: the installed versionCode is compared with the stored one and
     * saved. Example: stored 41, installed 42 gives true and stores 42, and the next call gives
     * false; a first run with nothing stored compares against 0 and gives true.
     */
    public static boolean isUpdated(Context context)
    {
        try {
            int verCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (verCode > prefs.getInt(StringResolver.get(context, R.string.TempleTasmaniaSourcesDenseNorthcentral), 0)) {
                prefs.edit().putInt(StringResolver.get(context, R.string.TempleTasmaniaSourcesDenseNorthcentral), verCode).apply();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printStackTrace(e);
        }
        return false;
    }

    RatingDialog ratingDialog;
    private PurchaseDialog purchaseDialogFragment;
    /**
     * Instance flag set with the static isCheckUpdateCompleted; the connectivity receiver reads it
     * so one check per activity is started at most after it completes.
     */
    private boolean isCheckCompleted = false;
    /**
     * Stores a true flag, then opens one of two links: the first when the package named in
     * resources is installed (in a new task), the fallback link when that package lookup throws; a
     * failure to start either is logged.
     */
    private void follow() {
        try {

            boolean acData = true;
            prefs.edit().putBoolean(StringResolver.get(this, R.string.LearnSukabumiUpdatedHighlands), acData).apply();
            Intent intent = null;
            try
            {
                getPackageManager().getPackageInfo(StringResolver.get(this, R.string.ConnectedSouthernCeremonialTranssusanPaddies), 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResolver.get(this, R.string.DepositedEpicsTempoUsurpedPanarukan)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResolver.get(this, R.string.RainforestsRayaNaturalisSouthcentralSastropajitno)));
            }

            startActivity(intent);
        } catch (Exception ignored) {
            Logger.printStackTrace(ignored);
        }
    }
    /**
     * Holds a query searched before the online tab's fragment existed; latestQuery is the last
     * query submitted, kept statically.
     */
    public String pendingSearch = null;
    static String latestQuery;
    SearchView mSearchView;
    private RemoteSuggester remoteSuggester;
    /**
     * Creates a silent channel whose id, name and description are all the given name: no sound,
     * lights or vibration. Before Android 8.0 there are no channels and nothing happens; failures
     * are logged and recorded in Diagnostics.
     */
    public static void createNotificationChannel(Context context, String name, int importance) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(name, name, importance);
                channel.setDescription(name);
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.enableVibration(false);
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);
            }
        }catch (Exception e){
            Diagnostics.add("MainActivity","Create Notification Channel Exception: " + e.getMessage());
            Logger.printStackTrace(e);
        }

    }

    /**
     * Non-cancelable dialog whose one button launches the given package and finishes this
     * activity; the stored preference is removed as soon as the dialog is shown, not when the
     * button is pressed.
     */
    private  void redirectToAppDialog(String pkg)
    {
            new AlertDialog.Builder(getContext())
                    .setTitle(StringResolver.get(this, R.string.EtcOriginsSuhartoErectusPoint))
                    .setMessage(StringResolver.get(this, R.string.DatingBalletArchipelagoSevere))
                    .setCancelable(false)
                    .setPositiveButton(StringResolver.get(getContext(), R.string.SilangSignatureFallDawaMore),
                            (dialog, which) ->
                            {
                                launchIntent(pkg);
                                // launchIntent already finishes when it starts the other app; this
                                // call also closes the activity when the launch did not happen.
                                finish();
                            }).show();
            if (prefs != null)
                prefs.edit().remove(StringResolver.get(this, R.string.FactbookFailureMegacity)).apply();
    }

    /**
     * Chain of packages that led to this launch, read from an intent extra in
     * checkAndRedirectIfNecessary; redirects skip any package it contains, so two apps cannot keep
     * sending the user to each other.
     */
    private String from;

    /**
     * Presence is tested by asking for the package info; NameNotFoundException means not
     * installed.
     */
    private boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Default preferences, set in onCreate before checkAndRedirectIfNecessary and init, which both
     * read it.
     */
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked running before anything else so ad and event code sees the activity as active
        // during setup.
        isRunning = true;
        SplashScreen.installSplashScreen(this);

        // Restores the saved limited-mode decision before any code below computes or reads it.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(StringResolver.get(this, R.string.SeparateMaleAnalysis)))
                MainApplication.setLimitedString(savedInstanceState.getString(StringResolver.get(this, R.string.SeparateMaleAnalysis)));
        }

        try
        {
            // The Once library is initialised before anything that uses it; a failure is only
            // logged.
            Once.initialise(this);
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before the layout is set; finish() there does not end this method, so the rest of
        // onCreate still builds the screen of a finishing activity.
        checkAndRedirectIfNecessary();
        // Onboarding shows until its last page is finished (OnboardingFlag).
        if (savedInstanceState == null && !OnboardingFlag.isDone(this))
            startActivity(new Intent(this, OnboardingActivity.class));

        setContentView(R.layout.kingsquaritchsabadiou);
        mAds = findViewById(R.id.srivijayabeginsproceedings);

        try {
            // Three channels, two at low importance and one at default; creating a channel that
            // already exists again does not change its importance.
            createNotificationChannel(this, StringResolver.get(this, R.string.FlourishedHalfAwakeningDoijjhevol), NotificationManager.IMPORTANCE_LOW);
            createNotificationChannel(this, StringResolver.get(this, R.string.KozoDvipaFishContinuumRemains), NotificationManager.IMPORTANCE_DEFAULT);
            createNotificationChannel(this, StringResolver.get(this, R.string.TjahajaFloraDatumAtasYork), NotificationManager.IMPORTANCE_LOW);
        }catch (Exception e){
            Logger.printStackTrace(e);
        }

        // Session counter in preferences, increased on each onCreate.
        int session = prefs.getInt(StringResolver.get(this, R.string.ScriptStructuredAlasReceiveWide), 0);
        session++;
        prefs.edit().putInt(StringResolver.get(this, R.string.ScriptStructuredAlasReceiveWide), session).apply();

        // Feedback typed in the rating form goes through FeedbackTask, which reports back to
        // onFeedbackSent or onFeedbackFail; whether the dialog actually appears is decided by
        // RatingDialog with its threshold 4 and session 5.
        ratingDialog = new RatingDialog.Builder(MainActivity.this)
                .threshold(4)
                .session(5)
                .formCancelText(StringResolver.get(this, R.string.IncSakataFigureSpanning))
                .formHint(StringResolver.get(this, R.string.MakassarSumarahNatureGermanyJalan))
                .formSubmitText(StringResolver.get(this, R.string.InfluentialPriesthoodPress))
                .formTitle(StringResolver.get(this, R.string.ThusAscendantLegacy))
                .negativeButtonText(StringResolver.get(this, R.string.HumidSerayucitationPeradabanHistoryedit))
                .positiveButtonText(StringResolver.get(this, R.string.SabaKejawenTourTimes))
                .title(StringResolver.get(this, R.string.BetawisKongRole))
                .onFeedbackSubmit(feedback -> runAsyncTask(new FeedbackTask(getContext(), getActivity(), feedback)))
                        .build();
        try {
            ratingDialog.show();
        }catch (Exception e)
        {
            Logger.printStackTrace(e);
        }

        mTabLayout = findViewById(R.id.britaintimlegitimisedparahyangan);
        mAppBarLayout = findViewById(R.id.hokkaidohalfusedsubudcoffea);
        viewPager = findViewById(R.id.civilnaturalabilitymembership);
        mCoordinator = findViewById(R.id.internationalusbillionabangan);
        // The player sheet is the mini player (the older bar in the layout stays hidden)
        mPlayer = findViewById(R.id.player_sheet);
        mPlayerTitle = findViewById(R.id.encompassesbuitenzorgtiestakafumi);
        mPlayerHide = findViewById(R.id.zamanhomohonolulupreviousbronze);
        emptyView = findViewById(R.id.periplusaccountshighlymasayuki);
        emptyView.setText(StringResolver.get(this,R.string.PenetratingSurrenderWorldPmidPerformance));
        // The close button next to the player stops playback through the bound service.
        mPlayerHide.setOnClickListener(view -> sendStopCommand());
        // The two multi-select buttons act only when the current page is a TrackListFragment;
        // setMultiDeleteVisible shows them only in that case.
        findViewById(R.id.multi_delete).setOnClickListener(view -> {
            if (getCurrentFragment() instanceof TrackListFragment)
                ((TrackListFragment) getCurrentFragment()).deleteSelectedTracks();
        });
        findViewById(R.id.multi_add).setOnClickListener(view -> {
            if (getCurrentFragment() instanceof TrackListFragment)
                ((TrackListFragment) getCurrentFragment()).addSelectedToPlaylist();
        });
        // The sheet, video and lyrics controllers are created before any service connection,
        // because connectController and updatePlayerControlView use them; restoreSessionSnapshot
        // reads what persistSessionSnapshot saved in onDestroy.
        playerSheetManager = new PlayerSheetManager(this, findViewById(R.id.player_sheet));
        videoPlayerManager = new VideoPlayerController(this, findViewById(R.id.video_player_window), findViewById(R.id.video_dismiss_target));
        videoPlayerManager.restoreSessionSnapshot();
        lyricsController = new LyricsController(this);
        // The mini player's lyrics button opens the playing track's lyrics, or cancels their loading
        findViewById(R.id.player_sheet_mini_lyrics).setOnClickListener(view -> {
            if (playerSheetManager.isLyricsLoading())
                lyricsController.cancelFromPlayer();
            else
                lyricsController.showFromPlayer();
        });
        // The mini player's queue button opens the up-next sheet, which morphs out of it
        findViewById(R.id.player_sheet_mini_queue).setOnClickListener(view -> QueueSheet.show(this, mController, view));

        Toolbar toolbar = findViewById(R.id.denselytimedictionarycomfiguresjoseph);
        setSupportActionBar(toolbar);

        // Only a reselect does something: tapping the tab that is already shown expands a
        // collapsed toolbar.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                expandToolbar();
            }
        });

        // On each page change the menu is rebuilt because its items depend on the page, the banner
        // is shown or hidden by that page's item count, and the multi-select buttons follow the
        // new page.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                supportInvalidateOptionsMenu();
                checkItemCountADS();
                setMultiDeleteVisible();
            }
        });
        // A tap anywhere on the toolbar opens the search field, once the menu has created it.
        toolbar.setOnClickListener(v -> {
            if(mSearchView!=null) {
                mSearchView.setIconified(false);
            }
        });



        // Online, the update check runs and init follows when it completes; offline, init runs now
        // with the check unfinished, so isLimited answers limited unless the locale matches, and
        // the connectivity receiver can start the check later.
        boolean isOnline = isOnline();
        if (isOnline)
        {
            runAsyncTask(new UpdateCheckTask(this, this));
        } else {
            init();
        }
    }

    /**
     * Item count of the current page's list; other pages, such as the playlist details, and
     * fragments whose adapter is not yet set count as 0.
     */
    int getItemCount()
    {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment != null)
        {
            if (currentFragment instanceof RemoteTracksFragment && ((RemoteTracksFragment) currentFragment).getAdapter()!= null)
            {
                return ((RemoteTracksFragment) currentFragment).getAdapter().getItemCount();

            }else if (currentFragment instanceof LocalTracksFragment && ((LocalTracksFragment) currentFragment).getAdapter()!= null)
            {
                return ((LocalTracksFragment) currentFragment).getAdapter().getItemCount();

            }else if (currentFragment instanceof LocalVideosFragment && ((LocalVideosFragment) currentFragment).getAdapter()!= null)
            {
                return ((LocalVideosFragment) currentFragment).getAdapter().getItemCount();

            }else if (currentFragment instanceof PlaylistsFragment && ((PlaylistsFragment) currentFragment).getAdapter()!= null)
            {
                return ((PlaylistsFragment) currentFragment).getAdapter().getItemCount();

            }
        }
        return 0;
    }
    /**
     * Only touches a ready banner for non-premium users: 3 items or fewer hide it, more show it.
     * Example: a list with 2 tracks hides the banner, one with 10 shows it.
     */
    void checkItemCountADS()
    {
        try {
            if (!isPremium() && bannerView != null && bannerView.isAdReady()) {
                if (getItemCount() <=3)
                {
                    bannerView.setVisibility(View.GONE);
                }else
                {
                    bannerView.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }

    }
    TabLayout mTabLayout;
     ViewPager2 viewPager;
    public CoordinatorLayout  mCoordinator;
    public MainPagerAdapter mViewPagerAdapter;

    /**
     * Sends the user to another installed app when the server or an earlier update answer asks for
     * it; from is filled first, since every check compares against it.
     */
    private void checkAndRedirectIfNecessary()
    {
        from = StringResolver.getEmpty();
        try{
            if (getIntent() != null )
            {
                if (getIntent().hasExtra(StringResolver.get(this, R.string.OpenedSplitEffectiveMusic)))
                {
                    // A missing extra value makes trim throw; the exception is logged and from
                    // stays empty.
                    from = getIntent().getStringExtra(StringResolver.get(this, R.string.OpenedSplitEffectiveMusic)).trim();
                }
            }
        }
        catch (Exception e)
        {
            Logger.printStackTrace(e);
        }

        try {
            // Server-enabled redirect list: each listed package that is not part of this package
            // name, not in the chain and installed is launched and this activity finishes.
            boolean isRedirectEnabled = RestArchaeologyCornelis.getBoolean(this, StringResolver.get(this, R.string.RespectivelyDutchAprilConduitWorks), false);
            if (isRedirectEnabled) {
                JSONArray redirectList = RestArchaeologyCornelis.getJSONArray(this, StringResolver.get(this, R.string.RoyalStruggleThenSurabaya), new JSONArray());
                String pkg = getPackageName().trim().toLowerCase(Locale.ENGLISH);
                if (redirectList != null && redirectList.length() > 0) {
                    for (int i = 0; i < redirectList.length(); i++) {
                        String toPackage = redirectList.getString(i);
                        try {
                            // These are substring tests: a listed package is skipped when it
                            // appears anywhere inside this package name or inside the chain, not
                            // only on an exact match.
                            if (!pkg.contains(toPackage) && !from.contains(toPackage) && isPackageInstalled(toPackage)) {
                                launchIntent(toPackage);
                                finish();
                            }
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    }
                }
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }

        try {
            // A package name stored earlier leads to a confirmation dialog rather than a direct
            // launch, under the same substring tests as above.
            String pkgLatest = prefs.getString(StringResolver.get(this, R.string.SubjugatedBorneoPte), StringResolver.getEmpty()).trim().toLowerCase(Locale.ENGLISH);
            String pkg = getPackageName().trim().toLowerCase(Locale.ENGLISH);
            if (!pkgLatest.isEmpty() && !pkg.contains(pkgLatest) && !from.contains(pkgLatest))
            {

                boolean isInstalled = isPackageInstalled(pkgLatest);
                if (isInstalled) {
                    try {
                        redirectToAppDialog(pkgLatest);
                    }catch (Exception e){
                        Logger.printStackTrace(e);
                    }
                }
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }

    /**
     * Launches another installed app by its launcher intent and finishes. The extra carries the
     * chain extended with a separator and this package, under the same key read in
     * checkAndRedirectIfNecessary. Returns false without finishing when the name is empty, part of
     * this package name, already in the chain, or not installed.
     */
    private boolean launchIntent(String packagename)
    {
        String pkg = getPackageName().trim().toLowerCase(Locale.ENGLISH);
        packagename = packagename.trim().toLowerCase(Locale.ENGLISH);
        boolean valid = !packagename.isEmpty() && !pkg.contains(packagename) && !from.contains(packagename);
        if (valid) {
            boolean isInstalled = isPackageInstalled(packagename);
            if (isInstalled) {
                Intent toPack = getPackageManager().getLaunchIntentForPackage(packagename);
                if (toPack != null)
                {
                    String app = from + StringResolver.get(this, R.string.HdiDawaDispersalAcademicBangladesh) + getPackageName().trim().toLowerCase(Locale.ENGLISH);
                    toPack.putExtra(StringResolver.get(this, R.string.OpenedSplitEffectiveMusic), app);
                }
                startActivity(toPack);
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the PlayerControlView to the bound service's player and shows the sheet while
     * buffering or ready, hiding it in other states (hidePlayer keeps a sheet holding video).
     * Nothing happens until the service is bound.
     */
    private void updatePlayerControlView()
    {

        PlayerControlView pwView = findViewById(R.id.highwayswetricerepublikthree);
        if (mService != null)
        {
            mService.getPlayer();
        }
        if (pwView != null && mService != null && mService.getPlayer()!= null)
        {

            int state = mService.getPlayState();
            if (state == Player.STATE_BUFFERING || state ==  Player.STATE_READY )
            {
                showPlayer();
            }else
            {
                hidePlayer();
            }


            pwView.setPlayer(mService.getPlayer());
            updatePlayingTrackFromService();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Tab fragments are found by tag "f" plus their position; the positions come from TabsConfig,
     * which changes in limited mode. A missing fragment or one of another type gives null.
     */
    public RemoteTracksFragment getRemoteTracksFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + TabsConfig.FRAGMENT_MAIN_POSITION);
        return fragment instanceof RemoteTracksFragment ? (RemoteTracksFragment) fragment : null;
    }

    // Shows the online tab with the tracks similar to the given one (asked from the local lists).
    public void openSimilarForTrack(VideoTrack track) {
        // The pager moves first; the similar tracks load only if the online tab's fragment already
        // exists.
        viewPager.setCurrentItem(TabsConfig.FRAGMENT_MAIN_POSITION, false);
        RemoteTracksFragment remoteTracksFragment = getRemoteTracksFragment();
        if (remoteTracksFragment != null) remoteTracksFragment.similarTracks(track);
    }

    public LocalTracksFragment getLocalTracksFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + TabsConfig.FRAGMENT_LOCAL_TRACKS_POSITION);
        return fragment instanceof LocalTracksFragment ? (LocalTracksFragment) fragment : null;
    }

    public LocalVideosFragment getLocalVideosFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + TabsConfig.FRAGMENT_LOCAL_VIDEOS_POSITION);
        return fragment instanceof LocalVideosFragment ? (LocalVideosFragment) fragment : null;
    }
    public PlaylistsFragment getPlaylistsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + TabsConfig.FRAGMENT_PLAYLISTS_POSITION);
        return fragment instanceof PlaylistsFragment ? (PlaylistsFragment) fragment : null;
    }

    public PlaylistDetailFragment getPlaylistDetailsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION);
        return fragment instanceof PlaylistDetailFragment ? (PlaylistDetailFragment) fragment : null;
    }

    /**
     * Uses the same "f" plus position tag scheme as the getters above, with the pager's current
     * position.
     */
    public Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
    }

    /**
     * Null until the service is bound and again after the notification's close has let it go.
     */
    public QueueTrack getCurrentTrack()
    {
        if (mService != null)
            return mService.getTrack();
        return null;
    }

    /**
     * Reads the media id through the MediaController, so it is null until connectController has
     * finished or after the controller is released.
     */
    public String getCurrentMediaId()
    {
        if (mController != null && mController.getCurrentMediaItem() != null)
            return mController.getCurrentMediaItem().mediaId;
        return null;
    }

    /**
     * Lyrics are told first that video has taken over, then the video starts; without a video
     * controller nothing happens.
     */
    public void playVideo(LocalTrack track)
    {
        if (videoPlayerManager != null)
        {
            lyricsController.onVideoTookOver();
            videoPlayerManager.playVideo(track);
        }
    }

    // Shows the lyrics of a listed track, from the cache or fetched behind the loading dialog
    public void showLyricsDialogFor(String videoId, String title, String artist, long durationMs)
    {
        lyricsController.showForTrack(videoId, title, artist, durationMs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLyricsEvent(Events.LyricsEvent event)
    {
        lyricsController.handleEvent(event);
    }

    // The notification's close (or the sleep timer's end) stops the service: the player hides and
    // the activity lets go of the service, so that it can end
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationCloseRequested(Events.NotificationCloseRequestedEvent event)
    {
        hidePlayer();
        // Clearing mService means updatePlayerControlView does nothing until onResume finds the
        // service running and binds again.
        if (mBound)
        {
            unbindService(mPlayerServiceConnection);
            mBound = false;
        }
        releaseController();
        mService = null;
    }

    // The player paused where it was after the network stayed away
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOfflineTimeoutEvent(Events.OfflineTimeoutEvent event)
    {
        showSnackbar(R.string.no_network_title);
    }

    // A tag edit or trim of the playing track shows in the player once the queue has taken it in
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsEditedEvent(Events.TagsEditedEvent event)
    {
        // Posting defers the update to a later turn of the main loop, after the other subscribers
        // to the same event have run.
        new Handler(Looper.getMainLooper()).post(() -> {
            updatePlayerControlView();
            // With no video open, the sheet shows the audio track's updated details.
            if (videoPlayerManager.getCurrentTrack() == null)
                playerSheetManager.updateTrackInfoForVideo(getCurrentTrack());
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSleepTimerEvent(Events.SleepTimerEvent event)
    {
        // Only the end of a timer refreshes the view; starting or changing it leaves the player as
        // it is.
        if (!event.isActive)
            updatePlayerControlView();
    }

    // The player gave up on its queue, or was rebuilt: the view takes the service's player again
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerErrorExhausted(Events.PlayerErrorExhaustedEvent event)
    {
        updatePlayerControlView();
    }

    // Says which track could not play and why (posted again when the removed track is tapped)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerTrackFailedEvent(Events.PlayerTrackFailedEvent event)
    {
        Snackbar.make(mCoordinator, String.format(StringResolver.get(this, R.string.track_failed_message),
                event.trackTitle, event.errorName), Snackbar.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletePlaylistCloseTab(Events.DeletePlaylistEvent event)
    {
        // Closes the details tab only when the deleted playlist is the one open there.
        if (event.playlistLocal.getId() == TabsConfig.playlistId)
            closePlaylistTab();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesVisibilityChanged(Events.FavoritesVisibilityChanged event)
    {
        // Hiding favourites closes the details tab when it is showing the smart favourites list.
        if (!event.visible && TabsConfig.playlistId == SmartFavorites.ID)
            closePlaylistTab();
    }

    // The details tab goes; the pager moves to the playlists tab when it was showing
    private void closePlaylistTab()
    {
        // -1 stands for no open playlist; the adapter is notified so it rebuilds its pages from
        // TabsConfig.
        TabsConfig.playlistId = -1;
        if (mViewPagerAdapter != null)
            mViewPagerAdapter.notifyDataSetChanged();
    }

    // A track favourited from the notification is confirmed as added to a list
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteToggled(Events.FavoriteToggled event)
    {
        if (event.favorited)
            ToastCompat.makeText(this, StringResolver.get(this, R.string.added_to_list), Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeleted(Events.TrackDeletedEvent event)
    {
        updatePlayerControlView();
    }

    // A downloaded track plays on from its file; the view follows the service
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerDownloadedEvent(Events.DownloadedEvent event)
    {
        updatePlayerControlView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSortModeChangedRefreshMenu(Events.PlaylistSortModeChangedEvent event)
    {
        // Sort-mode changes rebuild the menu; this event has two more subscribers here, each
        // independent of the others' order.
        supportInvalidateOptionsMenu();
    }

    // A playing playlist whose order changed with no details tab to rebuild its queue hands the
    // rebuild to the queue, which takes the playlists it can sort
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSmartPlaylistWindowQueueRebuild(Events.PlaylistSortModeChangedEvent event)
    {
        // Hands the queue rebuild to the queue only when the details tab is not already handling
        // this playlist.
        if (!PlaylistDetailFragment.isHandlingQueueFor(event.playlistId))
            EventBus.getDefault().post(new Events.SortedQueueRebuildRequestEvent(event.playlistId));
    }

    // The Most Listened tab's title names its window
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSmartPlaylistWindowTabSync(Events.PlaylistSortModeChangedEvent event)
    {
        // Applies only when the changed playlist is the Most Listened one and it is the playlist
        // open in the details tab.
        if (event.playlistId != MostListenedSmartPlaylist.ID || TabsConfig.playlistId != event.playlistId)
            return;
        TabsConfig.playlistName = MostListenedSmartPlaylist.displayName(this);
        if (mViewPagerAdapter != null)
            mViewPagerAdapter.notifyDataSetChanged();
    }

    // Opens the playlist's details tab, as a tap on it in the playlists tab does
    public void openPlaylistTabFor(long playlistId, String name)
    {
        try {
            // TabsConfig is set before the adapter is notified so the rebuilt tabs include the
            // details tab with this name; refresh runs only if that fragment already exists.
            TabsConfig.playlistId = playlistId;
            TabsConfig.playlistName = name;
            if (mViewPagerAdapter != null)
                mViewPagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION, false);
            if (getPlaylistDetailsFragment() != null)
                getPlaylistDetailsFragment().refresh(playlistId);
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }

    // The toolbar, tabs, players and ads give way while the video fills the screen
    public void setSecondaryUiVisible(boolean visible)
    {
        // Only the app bar and the bottom bar are switched here.
        int visibility = visible ? View.VISIBLE : View.GONE;
        mAppBarLayout.setVisibility(visibility);
        findViewById(R.id.main_bottom_bar).setVisibility(visibility);
    }

    // The delete and add-to-playlist buttons show while the current list has tracks selected
    public void setMultiDeleteVisible()
    {
        // Shown only while the current page is a track list in multi-select mode; called on page
        // changes so the buttons follow the page.
        Fragment fragment = getCurrentFragment();
        boolean visible = fragment instanceof TrackListFragment && ((TrackListFragment) fragment).isMultiSelectMode();
        findViewById(R.id.multi_delete).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.multi_add).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Offers to download again the tracks of an imported backup that are not on the device
    public void showRedownloadDialog(ArrayList<JSONObject> downloads)
    {
        new AlertDialog.Builder(this)
                .setTitle(StringResolver.get(this, R.string.redownload_title))
                .setMessage(String.format(StringResolver.get(this, R.string.redownload_message), downloads.size()))
                .setPositiveButton(StringResolver.get(this, R.string.redownload_action), (dialog, which) ->
                {
                    // Nothing is downloaded when the online tab's fragment does not exist.
                    RemoteTracksFragment remoteTracksFragment = getRemoteTracksFragment();
                    if (remoteTracksFragment == null) return;
                    for (JSONObject download : downloads)
                    {
                        // Each entry's thumbnail and video addresses are built from the format
                        // strings with its video_id; missing keys read as empty strings.
                        String videoId = download.optString("video_id");
                        remoteTracksFragment.downloadAudio(new VideoTrack(this, download.optString("title"), "",
                                String.format(StringResolver.get(this, R.string.video_thumbnail_url_format), videoId),
                                String.format(StringResolver.get(this, R.string.video_url_format), videoId),
                                videoId, false, false));
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    // Asks billing again for the subscriptions this account holds; the answer sets premium as at start
    public void restorePurchases()
    {
        // The old connector is released before initBilling builds a new one and arms a new
        // 10-second timeout.
        if (billingConnector != null)
            billingConnector.release();
        initBilling();
    }

    /**
     * Two links to playback: mService through the bound binder, used for the player and the track,
     * and mController through the media session, used for media ids, the sheet and the queue.
     */
    PlaybackService mService;
    boolean mBound = false;
    public MediaController mController;
    private ListenableFuture<MediaController> controllerFuture;
    public PlayerSheetManager playerSheetManager;
    public VideoPlayerController videoPlayerManager;
    LyricsController lyricsController;

    // Connects mController to the media session of PlaybackService
    private void connectController()
    {
        // Only one connection attempt runs at a time; a failed attempt sets the future back to
        // null so a later bindServicePlay can try again.
        if (controllerFuture != null) return;
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        controllerFuture.addListener(() -> {
            try {
                mController = controllerFuture.get();
                // Every media item change tells the lyrics controller, so lyrics follow the
                // playing track.
                mController.addListener(new Player.Listener() {
                    @Override
                    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                        lyricsController.onTrackChanged();
                    }
                });
                // After the controller is ready, the sheet is attached, the view refreshed, the
                // queue sheet told, and a ControllerConnected event posted for other listeners.
                playerSheetManager.attachController(mController);
                updatePlayerControlView();
                QueueSheet.onControllerConnected(this, mController);
                EventBus.getDefault().post(new Events.ControllerConnected());
            }catch (Exception e){
                Logger.printStackTrace(e);
                controllerFuture = null;
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Releasing the future also releases a controller it produced; the lyrics controller is told
     * only when a controller existed, and the sheet is detached. Called from onPause and on the
     * notification's close.
     */
    private void releaseController()
    {
        if (controllerFuture != null)
            MediaController.releaseFuture(controllerFuture);
        controllerFuture = null;
        if (mController != null)
            lyricsController.onControllerDisconnected();
        mController = null;
        if (playerSheetManager != null)
            playerSheetManager.attachController(null);
    }

  private final ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is PlaybackService's own ServicePlayBinder, so this works only for a
            // local bind to that service.
            mService = ((PlaybackService.ServicePlayBinder) service).getService();

            mBound = true;

            updatePlayerControlView();

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only mBound is cleared; mService keeps its last value.
            mBound = false;
        }
    };


    @Override
    protected void onDestroy() {
        // Cleared before the superclass call so ad code sees the activity as gone.
        isRunning = false;
        super.onDestroy();
        if (bannerView!= null)
            bannerView.destroy();
        if (billingConnector != null)
        {
            billingConnector.release();
        }
        if (videoPlayerManager != null)
        {
            // The snapshot is saved before release, for restoreSessionSnapshot in the next
            // onCreate.
            videoPlayerManager.persistSessionSnapshot();
            videoPlayerManager.release();
        }
        if (lyricsController != null)
            lyricsController.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are passed to the video controller so the video window can adapt.
        if (videoPlayerManager != null)
            videoPlayerManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (videoPlayerManager != null)
            videoPlayerManager.onPipModeChanged(isInPictureInPictureMode);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving with the home button asks the video controller to enter picture-in-picture;
        // whether it does is up to the controller.
        super.onUserLeaveHint();
        if (videoPlayerManager != null)
            videoPlayerManager.enterPipMode();
    }



    /**
     * Scans the running services for the given class name; a SecurityException is logged and gives
     * false.
     */
    private boolean isServiceRunning(String service)
    {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (serviceInfo.service.getClassName().equals(service))
                    return true;
            }
        }catch (SecurityException e){
            Logger.printStackTrace(e);
        }
        return false;
    }

    private boolean networkChangeListenerRegistered = false;
    private boolean checkingUpdate = false;
    /**
     * Registration is guarded because onResume runs many times; the service is bound here only
     * when it is already running, and the receiver is registered once per resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (isServiceRunning(PlaybackService.class.getName()) && !mBound) {
            bindServicePlay();
        }

        if (!networkChangeListenerRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
            networkChangeListenerRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        // Undoes onResume: EventBus, the receiver and the service binding are released together
        // with the controller, so nothing from here keeps PlaybackService bound in the background.
        EventBus.getDefault().unregister(this);
        if (networkChangeListenerRegistered)
        {
            unregisterReceiver(networkChangeReceiver);
            networkChangeListenerRegistered = false;
        }
        if (mBound) {
            unbindService(mPlayerServiceConnection);
            mBound = false;
        }
        releaseController();
    }


    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Starts a check only when none is running, none has completed and the device is
            // online; the current online state is posted on every broadcast.
            if (!checkingUpdate)
            {
                if (!isCheckCompleted )
                {
                    if (isOnline())
                    {
                        runAsyncTask(new UpdateCheckTask(getContext(), getActivity()));
                    }
                }
            }
            EventBus.getDefault().post(new Events.OnlineEvent(isOnline()));
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if needed; the media controller connection is started
     * in the same step.
     */
    public void bindServicePlay()
    {
        if (!mBound){
            Diagnostics.add("Main Activity","bind Service Play");
            Intent intent = new Intent(MainActivity.this, PlaybackService.class);
            bindService(intent, mPlayerServiceConnection, BIND_AUTO_CREATE);
            connectController();
        }
    }


    /**
     * Shows the service's current track in the title view and the sheet; it needs the service, its
     * track and its player.
     */
    private void updatePlayingTrackFromService()
    {
        if (mService != null && mService.getTrack()!= null && mService.getPlayer() != null)
        {
            QueueTrack track = mService.getTrack();
            if (track != null)
                mPlayerTitle.setText(track.title);
            playerSheetManager.updateTrackInfo(track);
        }

    }

    public  void expandToolbar(){
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams)
                mAppBarLayout.getLayoutParams()).getBehavior();
        if (behavior != null) {
            // Offset 0 is the fully expanded position of the app bar.
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(mCoordinator, mAppBarLayout, null, 0, 1, new int[2], 0);
        }
    }

@Override
protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent lets later getIntent calls see the newest one.
    setIntent(intent);
    handleIntent(intent);
}

private void handleIntent(Intent intent) {
    try {
        // Search queries are saved to the recent history lowercased and trimmed, except those
        // starting with a prefix read from resources; every query, saved or not, is searched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    SuggestionsProvider.AUTHORITY, 1);
            if (query != null && !query.startsWith(StringResolver.get(this, R.string.BeliefsBothLoosely)))
                suggestions.saveRecentQuery(query.toLowerCase(Locale.getDefault()).trim(), null);
            search(query);
        }
    } catch (Exception e) {
        Logger.printStackTrace(e);
    }
}

    /**
     * A null or empty query shows the app name; if setting the title throws, the app name is tried
     * instead.
     */
    public void setTitle(String query){

        try {
            if (getSupportActionBar() == null)
            {
                return;
            }
            getSupportActionBar().setTitle(query == null || query.isEmpty() ? StringResolver.get(this, R.string.app_name) : query);
        }catch (Exception e)
        {
            try {
                if (getSupportActionBar() == null)
                {
                    return;
                }
                getSupportActionBar().setTitle(StringResolver.get(this, R.string.app_name));
            }catch (Exception e1){}
        }
    }
    /**
     * Switches to the online tab and sets the title before the empty check, so an empty query only
     * resets the title. Otherwise the query is saved in preferences and latestQuery, then searched
     * at once or held in pendingSearch when the fragment does not exist yet.
     */
    public void search(String query)
    {
        viewPager.setCurrentItem(TabsConfig.FRAGMENT_MAIN_POSITION, false);
        setTitle(query);
        if (query.isEmpty()) return;
        if (mSearchView!= null)
            mSearchView.onActionViewCollapsed();

        prefs.edit().putString(StringResolver.get(this, R.string.PutImproveText), query).apply();
        latestQuery = query;

        RemoteTracksFragment remoteTracksFragment = getRemoteTracksFragment();
        if (remoteTracksFragment != null) {
            remoteTracksFragment.search(query);
        } else {
            pendingSearch = query;
        }

    }

    /**
     * Back is handled in this order: leave fullscreen video, collapse the player sheet, end
     * editing or leave the playlist details for the playlists tab, end editing in the playlists or
     * a track list, close the open search field, go back to the online tab, and finally finish.
     */
    @Override
    public void onBackPressed()
    {
        if (videoPlayerManager != null && videoPlayerManager.isFullscreen()) {
            videoPlayerManager.exitFullscreen();
            return;
        }
        if (playerSheetManager != null && playerSheetManager.collapseToMini())
            return;
        try {
            if (getCurrentFragment()!= null && getCurrentFragment() instanceof  PlaylistDetailFragment)
            {
                PlaylistDetailFragment f = (PlaylistDetailFragment) getCurrentFragment();
                if (f.isEdit())
                {
                    f.disableEdit();
                }
                else {
                    viewPager.setCurrentItem(TabsConfig.FRAGMENT_PLAYLISTS_POSITION);
                }
                return;
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
        try {
            if (getCurrentFragment()!= null && getCurrentFragment() instanceof  PlaylistsFragment)
            {
                PlaylistsFragment f = (PlaylistsFragment) getCurrentFragment();
                if (f.isEdit())
                {
                    f.disableEdit();
                    return;
                }
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }

        try {
            if (getCurrentFragment()!= null && getCurrentFragment() instanceof TrackListFragment)
            {
                TrackListFragment f = (TrackListFragment) getCurrentFragment();
                if (f.isEdit())
                {
                    f.disableEdit();
                    return;
                }
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
        try {
            if (mSearchView!= null && !mSearchView.isIconified())
            {
                mSearchView.onActionViewCollapsed();
            }else if (viewPager.getCurrentItem() != TabsConfig.FRAGMENT_MAIN_POSITION )
            {
                viewPager.setCurrentItem(TabsConfig.FRAGMENT_MAIN_POSITION);
            } else {
               finish();
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
            // Any failure in the last step still closes the activity.
            finish();
            super.onBackPressed();
        }

    }

    /**
     * Preference toggled from the full-mode menu; it sets which of two titles menu item 4 shows.
     */
    public boolean isMyFilesOnly()
    {
        return prefs.getBoolean(StringResolver.get(this, R.string.CornelisBorneoAmong), false);
    }

    private void setMyFilesOnly(boolean isMyFilesOnly)
    {
        prefs.edit().putBoolean(StringResolver.get(this, R.string.CornelisBorneoAmong), isMyFilesOnly).apply();
        // Toast text depends on the new value.
        Toast.makeText(this, StringResolver.get(this, isMyFilesOnly ? R.string.ThirdSystemsHavingPopularity :R.string.NativeRepublicAdditionalBrownKurniawan), Toast.LENGTH_LONG ).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Limited mode and an unfinished update check both use the shorter menu; the items below
        // are addressed by position, so their order must match the menu layouts.
        boolean isLimited = isLimited(this);
        boolean showLOptions = isLimited || !isCheckUpdateCompleted;
        int resId = showLOptions  ? R.menu.glennsolosoeriaatmadja : R.menu.ltdspicesiliwangiratarata;
        getMenuInflater().inflate(resId, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Position 0 holds the search view in both menu layouts.
        mSearchView = (SearchView) menu.getItem(0).getActionView();
        if (mSearchView != null)
        {
            mSearchView.setQueryHint(StringResolver.get(this, R.string.InfluenceIndianRecords));
            mSearchView.setSearchableInfo(searchManager != null ? searchManager.getSearchableInfo(getComponentName()) : null);
            mSearchView.setQueryRefinementEnabled(true);
            // The rows under the box: the history, then what the suggestion server answered for the
            // typed text; RemoteSuggester's answer refreshes the rows the adapter shows.
            SuggestionCursorAdapter suggestions = new SuggestionCursorAdapter(this, new SuggestionCursorAdapter.OnSuggestionInteractionListener() {
                @Override public void onRefineSuggestion(String suggestion) { mSearchView.setQuery(suggestion, false); }
                @Override public void onDeleteRecent(String query) {
                    getContentResolver().delete(Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/suggestions"), "query = ?", new String[]{query});
                    mSearchView.getSuggestionsAdapter().getFilter().filter(mSearchView.getQuery());
                }
            });
            mSearchView.setSuggestionsAdapter(suggestions);
            // The menu is built again on every invalidate, so the previous suggester is released
            // before a new one is made.
            if (remoteSuggester != null) remoteSuggester.release();
            // When RemoteSuggester answers, the adapter's filter runs again with the current text,
            // so the new rows replace the old ones.
            remoteSuggester = new RemoteSuggester(this, query -> suggestions.getFilter().filter(mSearchView.getQuery()));
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Returning false leaves submission to SearchView, which sends the search intent
                // handled in onNewIntent and handleIntent.
                @Override public boolean onQueryTextSubmit(String query) { return false; }
                @Override public boolean onQueryTextChange(String newText) {
                    suggestions.setCurrentQuery(newText);
                    remoteSuggester.onTyped(newText);
                    return false;
                }
            });
        }

        if (showLOptions)
        {
            menu.getItem(1).setTitle(StringResolver.get(this, R.string.DeeplyWashingtonAlso));
            menu.getItem(2).setTitle(StringResolver.get(this, R.string.LuzonSlopesBeganDepressed));
            menu.getItem(3).setTitle(StringResolver.get(this, R.string.GroupSouthNearMataramsTook));
            menu.getItem(4).setTitle(StringResolver.get(this, R.string.PrehinduismSeparateSrivijayaSukabumiKepercayaan));
            menu.getItem(5).setTitle(StringResolver.get(this, R.string.YavaRenderingSeasonAfanasij));
            menu.getItem(6).setTitle(StringResolver.get(this, R.string.ProseThroughoutThedJapanese));

            // Limited menu: item 1 only on the playlists tab, item 2 away from the online tab,
            // item 3 only on the details tab, item 4 on the tabs that are neither; item 5 is
            // always hidden.
            menu.getItem(1).setVisible(viewPager.getCurrentItem() == TabsConfig.FRAGMENT_PLAYLISTS_POSITION);
            menu.getItem(2).setVisible(viewPager.getCurrentItem() != TabsConfig.FRAGMENT_MAIN_POSITION);
            menu.getItem(3).setVisible(viewPager.getCurrentItem() == TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION);
            menu.getItem(4).setVisible(viewPager.getCurrentItem() != TabsConfig.FRAGMENT_MAIN_POSITION && viewPager.getCurrentItem() != TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION);
            menu.getItem(5).setVisible(false);
        }else {
            try {
            menu.getItem(1).setTitle(StringResolver.get(this, R.string.DeeplyWashingtonAlso));
            menu.getItem(2).setTitle(StringResolver.get(this, R.string.LuzonSlopesBeganDepressed));
            menu.getItem(3).setTitle(StringResolver.get(this, R.string.GroupSouthNearMataramsTook));
            menu.getItem(4).setTitle(isMyFilesOnly()
                    ? StringResolver.get(this, R.string.SpeaksIndustrialHirataAircraft)
                    : StringResolver.get(this, R.string.SitaLivedPanaitanDense));
            menu.getItem(5).setTitle(StringResolver.get(this, R.string.PrehinduismSeparateSrivijayaSukabumiKepercayaan));
            menu.getItem(6).setTitle(StringResolver.get(this, R.string.YavaRenderingSeasonAfanasij));
            menu.getItem(7).setTitle(StringResolver.get(this, R.string.ProseThroughoutThedJapanese));
            menu.getItem(8).setTitle(StringResolver.get(this, R.string.DeeplyBudayaBecauseGreaterWildlifenewscouk));
            menu.getItem(9).setTitle(StringResolver.get(this, R.string.HadFertileSinghasariClericsKilometre));
            menu.getItem(10).setTitle(StringResolver.get(this, R.string.BroughtCymbidiumYuanBilingual));
            menu.getItem(11).setTitle(StringResolver.get(this, R.string.ProvidedAtlasAbcclio));
            menu.getItem(12).setTitle(StringResolver.get(this, R.string.DivisionInlandSuku));
            menu.getItem(13).setTitle(StringResolver.get(this, R.string.PosthinduBpsgoidConstruction));

            // Items 6 and 10 show only to non-premium users; item 13 needs premium and a fetched
            // product.
            menu.getItem(6).setVisible(shouldShowBuyButton());
            menu.getItem(10).setVisible(shouldShowBuyButton());
            menu.getItem(13).setVisible(isPremium() && productInfo != null);

            menu.getItem(1).setVisible(viewPager.getCurrentItem() == TabsConfig.FRAGMENT_PLAYLISTS_POSITION);
            menu.getItem(2).setVisible(viewPager.getCurrentItem() != TabsConfig.FRAGMENT_MAIN_POSITION);
            menu.getItem(3).setVisible(viewPager.getCurrentItem() == TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION);
            menu.getItem(4).setVisible(viewPager.getCurrentItem() != TabsConfig.FRAGMENT_MAIN_POSITION && viewPager.getCurrentItem() != TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION);
            }catch (Exception e)
            {
                Logger.printStackTrace(e);
            }
        }
        // The open playlist is shared from its details tab; a shared one is imported from the playlists tab
        menu.findItem(R.id.menu_share_playlist).setVisible(viewPager.getCurrentItem() == TabsConfig.FRAGMENT_PLAYLIST_DETAILS_POSITION);
        menu.findItem(R.id.menu_import_playlist).setVisible(viewPager.getCurrentItem() == TabsConfig.FRAGMENT_PLAYLISTS_POSITION);
        return true;
    }

    // A playlist card picked as an image goes through the share import activity's steps
    private final ActivityResultLauncher<String> importImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> { if (uri != null) startActivity(new Intent(Intent.ACTION_VIEW, uri, this, PlaylistShareImportActivity.class)); });

    // A scanned card's text holds the payload bytes as ISO-8859-1, as the card writes them
    private final ActivityResultLauncher<ScanOptions> importScanLauncher = registerForActivityResult(
            new ScanContract(), result -> {
                // A cancelled scan has no contents and is ignored.
                if (result.getContents() == null) return;
                try {
                    PlaylistPreviewDialog.showPreview(this, PlaylistShareCodec.decode(result.getContents().getBytes(StandardCharsets.ISO_8859_1)), null);
                } catch (PlaylistShareCodec.CodecException e) {
                    Logger.printStackTrace(e);
                    Toast.makeText(this, StringResolver.get(this, R.string.playlist_import_failed), Toast.LENGTH_LONG).show();
                }
            });

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The statistics, share and import items are handled first, in both menu layouts.
        int id = item.getItemId();
        if (id == R.id.menu_stats) return StatsPage.show(this);
        if (id == R.id.menu_share_playlist && getCurrentFragment() instanceof PlaylistDetailFragment) {
            PlaylistShare.share(this, ((PlaylistDetailFragment) getCurrentFragment()).getPlaylistId(), TabsConfig.playlistName);
            return true;
        }
        if (id == R.id.menu_import_playlist) {
            PlaylistShareDialogs.showImportSourcePicker(this, () -> importImageLauncher.launch("image/*"),
                    () -> importScanLauncher.launch(new ScanOptions().setCaptureActivity(ScannerActivity.class)
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .addExtra(Intents.Scan.CHARACTER_SET, "ISO-8859-1")));
            return true;
        }

        // Limited menu: the premium item opens the action dialog only when a product is known; the
        // other items act only on the matching page type.
        if (isLimited(this)) {

            if (id == R.id.theyexplainederuptions) {
                if (productInfo != null)
                purchaseActionDialog();
                return true;
            }else if (id == R.id.kalinggamagazinefauna) {
                final Fragment fragment = getCurrentFragment();
                if (fragment instanceof TrackListFragment)
                    ((TrackListFragment)fragment).toggleEdit();
                else if (fragment instanceof PlaylistsFragment)
                    ((PlaylistsFragment)fragment).toggleEdit();
            }else if (id == R.id.animisticcitationstasmaniadryoriginate) {
                if (getCurrentFragment() instanceof PlaylistDetailFragment) {
                    ((PlaylistDetailFragment)getCurrentFragment()).addMass();
                }
            }else if (id == R.id.doiscienceaaucentralmodernprograms) {
                if (getCurrentFragment() instanceof PlaylistsFragment) {
                    ((PlaylistsFragment)getCurrentFragment()).addNewPlaylist(null);
                }
            }else if (id == R.id.erasportssyaputrajean) {
                FragmentManager fm = getSupportFragmentManager();
                SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
                settingsDialogFragment.show(fm, "fragment_settings");
            }else if (id == R.id.protectalsofreshwaterinternationalbordered) {
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SuggestionsProvider.AUTHORITY, 1);
                suggestions.clearHistory();
                ToastCompat.makeText(this, StringResolver.get(this, R.string.RingRainforestBirdwatchersRemain), Toast.LENGTH_SHORT).show();
            }
            return super.onOptionsItemSelected(item);
        }
        // Full menu: items that act on a fragment check its type first and do nothing on other
        // pages.
        if (id == R.id.kalinggamagazinefauna) {
            final Fragment fragment = getCurrentFragment();
            if (fragment instanceof TrackListFragment)
                ((TrackListFragment)fragment).toggleEdit();
            else if (fragment instanceof PlaylistsFragment)
                ((PlaylistsFragment)fragment).toggleEdit();

        }else if (id == R.id.animisticcitationstasmaniadryoriginate) {
            if (getCurrentFragment() instanceof PlaylistDetailFragment) {
                ((PlaylistDetailFragment)getCurrentFragment()).addMass();
            }
        }else if (id == R.id.doiscienceaaucentralmodernprograms) {
            if (getCurrentFragment() instanceof PlaylistsFragment) {
                ((PlaylistsFragment)getCurrentFragment()).addNewPlaylist(null);
            }
        }
        else if (id ==R.id.anjerpanaroekanhttpsenwikipediaorgwindexphptitlejavaoldidlanguagesbpsgoidranges)
        {
            if (getCurrentFragment() instanceof TrackListFragment) {
                // The toggle needs a track list on screen; the list is reloaded and the menu
                // rebuilt with the new title.
                setMyFilesOnly(!isMyFilesOnly());
                ((TrackListFragment)getCurrentFragment()).refresh();
                supportInvalidateOptionsMenu();
            }
        }
        else  if (id == R.id.offshorehabitatpandemics){
            popupFeedback();
        }else if (id == R.id.megacitycanadatollareas) {
            share();
        }else if (id == R.id.gajahsometimesshenlanfinally) {
            about();
        }else if (id == R.id.erikthesecountrysnaturecitation) {
            // Opens the store page for this package; when no app handles that address, the web
            // address from the second format is opened instead.
            Uri uri = Uri.parse(String.format(StringResolver.get(this, R.string.SuperficialProvidedInhabitIncludePrior), this.getPackageName()));
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(StringResolver.get(this, R.string.RegionImposedPuraLongmans), this.getPackageName()))));
        }}else if (id == R.id.protectalsofreshwaterinternationalbordered) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SuggestionsProvider.AUTHORITY, 1);
            suggestions.clearHistory();
            ToastCompat.makeText(this, StringResolver.get(this, R.string.RingRainforestBirdwatchersRemain), Toast.LENGTH_SHORT).show();
        }else if (id == R.id.erasportssyaputrajean){
            FragmentManager fm = getSupportFragmentManager();
            SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
            settingsDialogFragment.show(fm, "fragment_settings");
        }
        else if (id == R.id.theyexplainederuptions)
        {
            premiumOptions();
        } else if (id == R.id.programsmountainsmappingadministrative) {
            // The manage link is built from the first active subscription's product id and this
            // package name.
            String url = String.format(StringResolver.get(this, R.string.WidespreadIslandPandemics), purchaseInfo.getProduct(), getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows PurchaseDialog with the price of the first pricing phase of the first offer, or null
     * when no product is fetched. The fragment is created once and reused, so its price is the one
     * known at its first showing; the tag "purchasef" keeps a second copy from being shown.
     */
    private void premiumOptions()
    {
        String formattedPrice = null;

        if (productInfo != null)
        {
            SubscriptionOfferDetails.PricingPhases phases = null;
            SubscriptionOfferDetails details = productInfo.getSubscriptionOfferDetails().get(0);
            if (details != null)
            {
                phases = details.getPricingPhases().get(0);
                if (phases!= null)
                {
                    formattedPrice = phases.getFormattedPrice();
                }
            }
        }
        try{
            FragmentManager fm = getSupportFragmentManager();
            Fragment prev = fm.findFragmentByTag("purchasef");
            if (prev != null && prev.isAdded()) {
                return;
            }
            if (purchaseDialogFragment == null) {
                purchaseDialogFragment = PurchaseDialog.newInstance(formattedPrice);
            }
            if (prev == null && !purchaseDialogFragment.isAdded() && !purchaseDialogFragment.isVisible()) {
                // Pending transactions are run first, so a dialog added just before is seen by the
                // checks.
                fm.executePendingTransactions();
                purchaseDialogFragment.show(fm, "purchasef");
            }
        }
        catch (RuntimeException e){
            Logger.printStackTrace(e);
        }
    }

    /**
     * Asks full-mode users on Android 6.0 or later to lift battery optimisation. Only the negative
     * button stores the flag (committed at once), so after the positive button the question
     * returns on the next init.
     */
    private void checkBatterySaver()
    {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isBatteryNotifCompleted = prefs.getBoolean(StringResolver.get(this, R.string.OverHabitatVariationsMountainousDemographicsedit), false);
            if (!isBatteryNotifCompleted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isLimited(this)) {

                    boolean isIgnoringBatteryOptimization = pm.isIgnoringBatteryOptimizations(getPackageName());
                    if (!isIgnoringBatteryOptimization) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(StringResolver.get(this, R.string.PoliticallyDistrictsPuraBetterGeographical))
                                .setMessage(StringResolver.get(this, R.string.LawuGoodOliver))
                                .setPositiveButton(StringResolver.get(this, R.string.NumbersVolkenkundeNever), (dialog, which) ->
                                {
                                    final Intent i = new Intent();
                                    i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    startActivity(i);
                                }).setNegativeButton(StringResolver.get(this, R.string.BeliefYouBibcodeplosoiRainTerminal), (dialog , which)->
                        {
                            prefs.edit().putBoolean(StringResolver.get(this, R.string.OverHabitatVariationsMountainousDemographicsedit), true).commit();
                        }).show();
                    }
                }
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }
    /**
     * Shares fixed text through the system chooser, with MIME type, subject, text and chooser
     * title read from resources.
     */
    private void share()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType(StringResolver.get(this, R.string.RiseByrneJurnalistikPorts));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringResolver.get(this, R.string.PayPlainsDanharaExceptional));
        sendIntent.putExtra(Intent.EXTRA_TEXT, StringResolver.get(this, R.string.SourcesEconomicBaseFernsMore));
        Intent shareIntent = Intent.createChooser(sendIntent, StringResolver.get(this, R.string.DeeplyBudayaBecauseGreaterWildlifenewscouk));
        startActivity(shareIntent);
    }

    /**
     * Feedback is sent through FeedbackTask only when the typed text is not blank; the result
     * comes back to onFeedbackSent or onFeedbackFail.
     */
    void popupFeedback() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.grunnumerouserectus, null);
        EditText editText = v.findViewById(R.id.foundedaltitudespanningindianizationrapid);
        builder.setView(v).setTitle(StringResolver.get(this, R.string.ProvidedAtlasAbcclio))
                .setMessage(StringResolver.get(this, R.string.TwothirdsIslandtheHargaCommunicationHis))
                .setPositiveButton(StringResolver.get(this, R.string.HfloresiensisToerCoastsDispersal), (dialog, which) -> {
            if (!editText.getText().toString().trim().isEmpty()){
                runAsyncTask(new FeedbackTask(getContext(), getActivity(), editText.getText().toString()));}
        })
                .show();
    }

    /**
     * Lets lambdas and anonymous classes here reach the activity as an activity or a context.
     */
    private MainActivity getActivity()
    {
        return  this;
    }

    private Context getContext()
    {
        return this;
    }




    /**
     * Offers the subscription on launch: needs a non-premium user, an activity that is not
     * finishing, no earlier "don't ask again" choice and an even launch count.
     */
    private void purchaseDialog()
    {
        if (!shouldShowBuyButton()) return;
        if (isFinishing()) return;

        final boolean isPurchaseDeclined = prefs.getBoolean(StringResolver.get(this, R.string.EncyclopediaJenisLandmassVaidyanathaPopulations), false);
        if (isPurchaseDeclined ) return;
        // Despite its name the flag means an odd count: 3 % 2 = 1 skips the dialog, 4 % 2 = 0
        // shows it.
        final boolean isMultiOrEven = prefs.getInt(StringResolver.get(this, R.string.ScholarsSumenepEditions), 0) % 2 != 0;
        if (isMultiOrEven) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.advanceshighwayhighestpoint, null);
        final CheckBox cb = v.findViewById(R.id.stupacalledjabodetabekbothstudy);

        cb.setText(StringResolver.get(this, R.string.MaxillaFlowsGeographyThousandPhilippines));

        cb.setChecked(false);

        builder.setView(v)
                .setTitle(StringResolver.get(this, R.string.DescribedSoutheastRatherEthnicity))
                .setMessage(StringResolver.get(this, R.string.SpeakBiroNamedWhereuponCare))
                .setPositiveButton(StringResolver.get(this, R.string.DryScidConstructionOutUtc), (dialog, which) ->
        {
            purchase();
            // The checkbox is stored on both buttons, so a checked box stops the dialog for good
            // whichever way it is closed.
            prefs.edit().putBoolean(StringResolver.get(getContext(), R.string.EncyclopediaJenisLandmassVaidyanathaPopulations), cb.isChecked()).apply();
        }).setNegativeButton(StringResolver.get(this, R.string.WetfieldEcologyGeorge), (dialog, which) ->
        {
            prefs.edit().putBoolean(StringResolver.get(getContext(), R.string.EncyclopediaJenisLandmassVaidyanathaPopulations), cb.isChecked()).apply();
        })
                .show();
    }

    /**
     * The buy items and banners depend only on the premium flag.
     */
    private boolean shouldShowBuyButton()
    {
        return !isPremium;
    }

    private void purchaseActionDialog()
    {
        String currentPrice;
        String estPrice;
        if (productInfo == null)
        {
            currentPrice = StringResolver.get(this, R.string.ClearOrderAgencyJambiSupply);
            estPrice = StringResolver.get(this, R.string.DoiannurevanMetRegencyArchitecture);
        }else
        {
            // Prices come as micros, millionths of the currency unit, so 1.99 reads as 1990000;
            // both placeholders get the same value.
            currentPrice = String.valueOf(productInfo.getOneTimePurchaseOfferPriceAmountMicros());
            estPrice = String.valueOf(productInfo.getOneTimePurchaseOfferPriceAmountMicros());
        }

        new AlertDialog.Builder(this)
                .setTitle(StringResolver.get(this, R.string.StudiesTradeSucceededLiesRealm))
                .setMessage(String.format(StringResolver.get(this, R.string.KarawangNaturecitationLombardTerritory), currentPrice, estPrice))
                .setPositiveButton(android.R.string.yes, (dialog, which) ->
        {
            purchase();
        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }


    /**
     * Shows the name, texts and version; if the package info cannot be read the version stays
     * empty and the code 0.
     */
    void about()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String version = "";
        View v = View.inflate(this, R.layout.claimedchithalaihindu, null);
        TextView tvAppName =  v.findViewById(R.id.cosmologypresenceeditbridgesareascitation);
        TextView tvDesc =  v.findViewById(R.id.silvaslowprofileedit);
        TextView tvSlogan =  v.findViewById(R.id.kingabanganramashimwar);
        TextView tvVersion = v.findViewById(R.id.electricitypresselementsvariationssuharto);
        TextView tvCredits = v.findViewById(R.id.leaderscrossroadsjvg);


        tvAppName.setText(StringResolver.get(this, R.string.app_name));
        tvDesc.setText(StringResolver.get(this, R.string.YorkMakeCulturesBahasa));
        tvSlogan.setText(StringResolver.get(this, R.string.InterpretationDictionarycomLore));
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
           Logger.printStackTrace(e);
        }
        tvVersion.setText(String.format(StringResolver.get(this, R.string.EndemicHargaFishing), version, versionCode));
        tvCredits.setText(StringResolver.get(this, R.string.StraitWuruksBiroAncientPast));
        builder.setView(v).show();
    }

    /**
     * Failures to show the snackbar, such as a missing coordinator, are only logged.
     */
    public void showSnackbar(int resId) {
        try {
            Snackbar.make(mCoordinator, StringResolver.get(this, resId), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stops the bound service's player; without a bound service nothing happens.
     */
    private void sendStopCommand()
    {
        if (mService != null && mService.getPlayer() != null)
        {
            mService.getPlayer().stop();
        }
    }

    /**
     * AsyncTask.execute uses the shared serial executor, so tasks started here run one after
     * another.
     */
    public void runAsyncTask(AsyncTask task)
    {
        task.execute();
    }

    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onUpdateCheckStarted() {
        // While this is set, the connectivity receiver starts no second check.
        checkingUpdate = true;
    }

    @Override
    public void onUpdateCheckCompleted() {
        // The static flag makes isLimited and the menu use the post-check rules; init runs only
        // while the activity is not finishing.
        isCheckUpdateCompleted = true;
        isCheckCompleted = true;
        checkingUpdate = false;
        if (!isFinishing())
        {
            init();
            isPermissionsGranted(this);
            initDialogs();
        }
    }
    /**
     * Compares with the package name held in resources; any difference counts as modified.
     */
    private boolean isPackageNameModified()
    {
        return !getPackageName().equals(StringResolver.get(this, R.string.IslamicVeryLawFactbookLeaders));
    }

    /**
     * Fills the ad area, in full mode only, with a text view 35% of the display height; e.g. 2000
     * pixels tall gives 700.
     */
    private void showBigBanner() {
        try {
            mAds.removeAllViews();

            boolean isLimited = isLimited(getContext());
            if (!isLimited) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.coldtheyvarietiesrepublic, null);
                TextView tv = view.findViewById(R.id.burnplatepracticescoordinatespeafowl);
                tv.setText(StringResolver.get(getContext(), R.string.BromoAlliancesCausing));

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int height = (int) (wm.getDefaultDisplay().getHeight() * .35);
                tv.setHeight(height);
                mAds.addView(view);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void OnUpdated(String msg,boolean isNewVersionName, boolean isSite, String site) {
        // A null message means no update, and the check completes at once.
        if (msg == null)
        {
            onUpdateCheckCompleted();
            return;
        }
        // msg names a package. Another installed package gets the redirect dialog; otherwise a new
        // version name with granted permissions forces mustUpdate and anything else gets
        // mayUpdate. Example: msg equal to this package skips the dialog and, since crashOnStart
        // is then false, goes to mayUpdate.
        boolean crashOnStart = isNewVersionName && isPermissionsGranted(this) && msg.equals(getPackageName())== false;
        boolean validPkg = !msg.equals(getPackageName());
        if (validPkg && isPackageInstalled(msg.trim().toLowerCase(Locale.ENGLISH)) )
        {
            try {
                redirectToAppDialog(msg);
            }catch (Exception e){
                Logger.printStackTrace(e);
                // When the dialog cannot be shown, the same must/may choice as below is made.
                if (crashOnStart)
                {
                    mustUpdate(msg, isSite, site);
                }else
                {
                    mayUpdate(msg, isSite, site);
                }
            }
        }else
        if (crashOnStart)
        {
            mustUpdate(msg, isSite, site);
        }else
        {
            mayUpdate(msg, isSite, site);
        }

        supportInvalidateOptionsMenu();
    }
    /**
     * Non-cancelable update dialog. Of its buttons only "later", added when the server flag allows
     * (true by default), goes on to mayUpdate and so to onUpdateCheckCompleted and init; the
     * others send the user to the update or away and finish.
     */
    private void mustUpdate(String msg, boolean isSite, String site)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( StringResolver.get(this, R.string.BengalPendudukMalukuTrillionPmc)).setMessage(StringResolver.get(this, R.string.TatarBothSondaicusAlwakwakRicklefs))
                .setPositiveButton(StringResolver.get(this, R.string.TasmaniaZoneSeems), (dialog, which) ->
                {
                    try {

                        // A non-site offer with an address downloads the file; without an address
                        // the store is opened and the activity finishes, or the site opens if the
                        // store cannot; a site offer opens the site.
                        if (!isSite && !site.isEmpty())
                            downloadUpdate(site);
                        else if (!isSite) {
                            if (openMarket(msg))
                                finish();
                           else
                               openSite(site);
                        } else
                            openSite(site);
                    } catch (
                            Exception e) {
                        Logger.printStackTrace(e);
                        finish();
                    }
                }).setNeutralButton(StringResolver.get(this, R.string.ExportListsTownBangka), (dialog, which) ->
                {
                    follow();
                    finish();

                })
                .setCancelable(false);

        if (RestArchaeologyCornelis.getBoolean(getContext(), StringResolver.get(this,R.string.InformationAgeGeographerElectricity), true))
        {
            builder.setNegativeButton(StringResolver.get(this, R.string.PeninsulasClericsCrashlandedEnvironmentedit), (dialog, which) ->
            {
                laterSelected = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(StringResolver.get(getContext(), R.string.OneSetiyabudiHongConstitution))
                        .setMessage(StringResolver.get(getContext(), R.string.TwothirdsHeavilyIsolatedDerPurnalingam))
                        .setPositiveButton(StringResolver.get(getContext(), R.string.OwnCoinsCrossroads), null)
                        .show();
                mayUpdate(msg, isSite, site);
            });
        }
        // A finishing activity shows no dialog.
        if (isFinishing())
        return;
        builder.show();
    }

    private void mayUpdate(String msg, boolean isSite, String site)
    {
        // The check completes first, so the pager is set up under the snackbar, which stays until
        // dismissed and offers the same three routes as mustUpdate.
        onUpdateCheckCompleted();
        Snackbar.make(mCoordinator, StringResolver.get(this, R.string.YavaOnlineEmigres),   Snackbar.LENGTH_INDEFINITE).setAction(StringResolver.get(this, R.string.KahlerCenteredIndonesia), (v) ->
        {
            if (!isSite && !site.isEmpty())
                downloadUpdate(site);
            else if (!isSite)
                openMarket(msg);
            else
                openSite(site);
        }).show();
    }

    /**
     * An offer that is no site names the update's file: UpdateDownloadTask fetches it and the package installer
     * gets it; if the fetch fails, the address is opened as a site.
     */
    private void downloadUpdate(String site)
    {
        runAsyncTask(new UpdateDownloadTask(this, site, new UpdateDownloadTask.UpdateDownloadListener() {
            @Override public void onUpdateDownloadStarted() { }
            @Override public void onUpdateDownloadProgressChanged(int progress) { }
            // The downloaded file is offered to the package installer through a FileProvider URI
            // with read permission; a failure to start it is logged.
            @Override public void onUpdateDownloadFinished(File outputFile) {
                Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(
                        FileProviderUris.getUriForIntent(MainActivity.this, outputFile), "application/vnd.android.package-archive");
                FileProviderUris.setPermission(install);
                try {
                    startActivity(install);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }
            @Override public void onUpdateDownloadError() { openSite(site); }
        }));
    }


    /**
     * A server flag, true by default, chooses which of two address formats opens the page for the
     * given package; both return true, and an exception gives false.
     */
    private boolean openMarket(String msg)
    {
        try {

            if (RestArchaeologyCornelis.getBoolean(this, StringResolver.get(this, R.string.CireboneseBritainClassicalFarsakhSudo), true))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format(StringResolver.get(this, R.string.HautesSpokenPossibleReligions), msg)));
                startActivity(intent);
                return true;
            }else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format(StringResolver.get(this, R.string.RegionImposedPuraLongmans), msg)));
                startActivity(intent);
                return true;
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
        return false;
    }

   private void openSite(String site)
   {
       try {

           // An empty address falls back to one from resources; an address starting with neither
           // of the two resource prefixes gets the first one prepended.
           if (site.isEmpty())
           {
               site = StringResolver.get(getContext(), R.string.IslandHesoloensisRhinoRelatedResis);
           }
           if (!site.startsWith(StringResolver.get(getContext(), R.string.OrthodoxNgandongShebo)) && !site.startsWith(StringResolver.get(getContext(), R.string.LoreCourseslumenlearningcomSekharipuramHabitatTempo)))
           {
               site = StringResolver.get(getContext(), R.string.OrthodoxNgandongShebo ) + site;
           }
           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
       }catch (Exception e){
           Logger.printStackTrace(e);
       }
   }

    /**
     * Never in limited mode; otherwise a server flag, true by default, decides.
     */
    private  boolean showInterstitialAtStartup()
    {
        if (isLimited(this))
        {
            return false;
        }else return RestArchaeologyCornelis.getBoolean(this, StringResolver.get(this, R.string.PustakaShintaRestKelamin), true);
    }

    @Override
    public void OnAnnouncement(String msg){
        try {
            // The announcement text is shown as given; a failure to show it is logged.
            new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(getString(android.R.string.ok), (d, w) -> {}).show();
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void OnAdvertise(int drawableResId, String appLabel, String packageName, String link){

    }

    @Override
    public void onFeedbackSent() {
        showSnackbar(R.string.PloughingTownsEstuaryHopeSheboxii);
    }

    @Override
    public void onFeedbackFail() {
        showSnackbar(R.string.CropsShiBanteneseJaringanEntry);
    }

    /**
     * The dialog closes before the billing flow starts.
     */
    @Override
    public void onPurchase(PurchaseDialog dialog) {
        dialog.dismiss();
        purchase();
    }


    public boolean isPremium()
    {
            return isPremium;
    }

    /**
     * Server flag, true by default, that turns the CAS ads on.
     */
    boolean isCAS()
    {
        return RestArchaeologyCornelis.getBoolean(this, "cas", true);
    }

    private void runAds()
    {
        if (isPremium) return;
        if (isCAS())
        {
            initCAS();
        }
    }



    /**
     * Builds and initialises a CAS manager for banner and interstitial ads with test mode off;
     * each call makes a new one.
     */
    public MediationManager getAdManager() {
        return CAS.buildManager()
                .withCasId("com.zenrorio.lfm")
                .withCompletionListener((initialConfig) -> {
                    initialConfig.getError();
                    initialConfig.getManager();
                })
                .withAdTypes(AdType.Banner, AdType.Interstitial)
                .withTestAdMode(false)
                .initialize(this);
    }

    CASBannerView bannerView;
    View customBannerView;
    TextView emptyView;

    /**
     * Adds a CAS banner to the ad area. A failed banner falls back to the custom banner; a
     * presented one hides the custom banner and is shown or hidden by the page's item count.
     */
    void initCAS()
    {

        MediationManager manager = getAdManager();
        bannerView = new CASBannerView(this, manager);
        bannerView.setSize(AdSize.getAdaptiveBannerInScreen(this));
        mAds.addView(bannerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bannerView.setAdListener(new AdViewListener() {
            @Override
            public void onAdViewLoaded(@NonNull CASBannerView casBannerView) {

            }

            @Override
            public void onAdViewFailed(@NonNull CASBannerView view, @NonNull AdError error) {
                showCustomBanner();
            }

            @Override
            public void onAdViewPresented(@NonNull CASBannerView view,  AdStatusHandler info) {
                try {
                    checkItemCountADS();
                    if (customBannerView != null) {
                        customBannerView.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    Logger.printStackTrace(e);
                }
            }

            @Override
            public void onAdViewClicked(@NonNull CASBannerView casBannerView) {

            }
        });

        try {
            // Earlier load callbacks are cleared so only the one added next is registered.
            manager.getOnAdLoadEvent().clear();
        }catch (Exception ignored){}

        manager.getOnAdLoadEvent().add(new AdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull AdType adType,  String s) {

            }

            @Override
            public void onAdLoaded(@NonNull AdType adType) {
                // The first loaded interstitial is shown at startup, forced, on the UI thread, if
                // none has been shown yet and showInterstitialAtStartup allows it.
                if (adType == AdType.Interstitial)
                {
                    runOnUiThread(()->{
                        if (!startupInterstitialDisplayed) {
                            boolean showStart = showInterstitialAtStartup();
                            if (showStart) {
                                showInterstitialIfNecessary(true, false);
                            }
                        }
                    });

                }
            }
        });
    }
    /**
     * Starts at 1 and is reset to 0 when an interstitial shows; the time is that of the last shown
     * one and the flag marks that one has shown.
     */
    private int adCounter  = 1;
    long latestInterstitialTime = 0;
    boolean startupInterstitialDisplayed = false;
    boolean adsInited = false;
    /**
     * Forced calls skip the two-minute spacing and the count; others need 2 minutes since the last
     * interstitial and an adCounter of at least the server value (5 by default). The counter grows
     * before the running check, so calls made in the background still count.
     */
    public void showInterstitialIfNecessary(boolean forceAd, boolean logCounter)
    {
        if (isPremium) return;

        if (logCounter)
            adCounter++;

        if (!isRunning()) return;

        long time = System.currentTimeMillis();
        long limit = 2 * 60 * 1000;
        if (!forceAd){
            // True while less than 120000 ms have passed. Example: the last one 90 seconds ago
            // returns here.
            if (time - limit < latestInterstitialTime){
                return;
            }
        }
        if (forceAd || (adCounter >= RestArchaeologyCornelis.getInt(this, StringResolver.get(this,R.string.SpurtsPosthinduDominant), 5)))
        {
            if (isCAS())
            {
                if (CAS.getManager() != null)
                {
                    if (CAS.getManager().isInterstitialReady() )
                    {

                        CAS.getManager().showInterstitial(this, new AdCallback() {
                            @Override
                            public void onShown( AdStatusHandler adStatusHandler) {
                                startupInterstitialDisplayed = true;
                                adCounter = 0;
                                latestInterstitialTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onShowFailed(String s) {

                            }

                            @Override
                            public void onClicked() {

                            }

                            @Override
                            public void onClosed() {

                            }

                            @Override
                            public void onComplete() {

                            }

                        });
                    }
                }
            }
        }
    }
    /**
     * Runs at most once per activity and not for premium users; the flag is set before runAds, so
     * a failure there is not retried.
     */
    private void initAds()
    {
        if (adsInited)
            return;
        if (isPremium()) return;

        adsInited = true;

        runAds();
    }

    /**
     * Full-mode non-premium users get the custom banner, inflated once and reused, then made
     * visible. A tap opens the action dialog in limited mode and PurchaseDialog otherwise.
     */
    private void showCustomBanner()
    {
        if (!shouldShowBuyButton()) return;
        if (isPremium())  return;
        try {
            boolean isLimited = isLimited(getContext());
            if (!isLimited)
            {
                if (customBannerView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    customBannerView = inflater.inflate(R.layout.boundlessrailwaystenggarapaddypossible, null);
                    TextView header = customBannerView.findViewById(R.id.heritagetotdeterminecourseslumenlearningcomhuman);
                    header.setText(StringResolver.get(getContext(), R.string.WhichNorthConnected));
                    TextView tv = customBannerView.findViewById(R.id.tvernovemberconceptsgrouptax);
                    tv.setText(StringResolver.get(getContext(), R.string.GdpIkukoDoubledFalls));
                    customBannerView.setOnClickListener(view ->
                    {
                        if (isLimited(MainActivity.this))
                            purchaseActionDialog();
                        else
                            premiumOptions();
                    });
                    mAds.addView(customBannerView);
                }
                customBannerView.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }
}
