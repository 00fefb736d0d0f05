/*
 * The app's main screen: a navigation drawer whose entries swap fragments into frame_container,
 * several of them behind an admin password check, plus a video/settings tab strip for the VoIP
 * section. onCreate runs launch-time work: clearing caches on a fresh start, remote recorder
 * config, permission and overlay requests, privacy and promo dialogs, ads, the keep-alive service
 * and background license updates. Drive sign-in leads to backup detection and password-protected
 * restore, run by static AsyncTasks that hold the activity through a WeakReference. The
 * openAppCount value in rateAppPref drives the rating prompt, config reporting and the pro promo.
 * Back and finish() lead to HomeFragment first, and the activity closes only after
 * finishWithRating sets the finishing flag.
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.cloud.drive.BaseGoogleDriveActivity;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.recordedcalls.CallSyncer;
import com.zensalin.callrecorder.exception.WrongPasswordException;
import com.zensalin.callrecorder.network.ActivationApi;
import com.zensalin.callrecorder.network.model.ClientInfo;
import com.zensalin.callrecorder.network.model.RecorderConfig;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.player.PlaybackController;
import com.zensalin.callrecorder.receiver.PackageInstallReceiver;
import com.zensalin.callrecorder.service.KeepAppAliveService;
import com.zensalin.callrecorder.ui.AdminFragment;
import com.zensalin.callrecorder.ui.CloudFragment;
import com.zensalin.callrecorder.ui.HelpFragment;
import com.zensalin.callrecorder.ui.HomeFragment;
import com.zensalin.callrecorder.ui.LanguagesFragment;
import com.zensalin.callrecorder.ui.ReminderFragment;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.ui.VoipSettingsFragment;
import com.zensalin.callrecorder.ui.StatisticsPagerFragment;
import com.zensalin.callrecorder.ui.VideoCallsFragment;
import com.zensalin.callrecorder.utils.AppInfoRegistry;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.zensalin.callrecorder.utils.ImageLoader;
import com.zensalin.callrecorder.utils.InterstitialAdHelper;
import com.zensalin.callrecorder.utils.LicenseHelper;
import com.zensalin.callrecorder.utils.LicenseUtils;
import com.zensalin.callrecorder.utils.PermissionUtils;
import com.zensalin.callrecorder.views.CircleImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the interstitial callback: onLoaded marks the ad ready for maybeShowInterstitial.
 */
public class MainActivity extends BaseGoogleDriveActivity implements InterstitialAdHelper.AdCallback {
    private AdView adView;
    /**
     * Makes finish() close the activity only when true; it is set only in finishWithRating, just
     * before that method calls finish() itself.
     */
    private boolean finishing = false;
    /**
     * Tab strip for the VoIP section; each drawer handler that opens another section hides it.
     */
    private ViewGroup topbarLayout;
    /**
     * Created only for the non-pro app, so it stays null in the pro app, and every ad method
     * checks it first.
     */
    private InterstitialAdHelper interstitialAd;
    /**
     * Set by the onLoaded callback and never reset, so maybeShowInterstitial can fire as soon as
     * any ad has loaded.
     */
    private boolean interstitialReady = false;
    /**
     * Limits maybeShowInterstitial to one show per activity instance; it is not saved across
     * recreation.
     */
    private boolean interstitialShown = false;
    /**
     * Saved under "mClickedCount" and restored in onCreate, so recreating the activity keeps the
     * interstitial cadence.
     */
    private int clickCount = 0;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Section title that the drawer close listener copies back into the toolbar.
     */
    private String title;

    private TextView videoTab, settingsTab;
    private View settingsTabIndicator, videoTabIndicator;

    private View defaultAccountLayout;
    private View userAccountLayout;

    private CircleImageView avatarView;
    private TextView displayNameView;
    private TextView mailView;

    /**
     * Time of the last accepted admin password, in ms; starting at 0 makes the first check always
     * prompt, since now minus 0 exceeds the window.
     */
    private long lastPasswordCheck = 0;

    /**
     * Created in onCreate and released in onDestroy; fragments reach it through getRecorder.
     */
    private PlaybackController recorder;
    /**
     * Assigned only when ads are set up, and getAdSize reads its measured width.
     */
    private ViewGroup adsContainer;

    /**
     * The rateAppPref file, which holds openAppCount, ratedApp, reportedConfig, shownPolicy and
     * hideDrawOverlay.
     */
    private SharedPreferences ratePrefs;

    /**
     * false shows the signed-out placeholder. true fills the profile from
     * DriveHelper.getAccountInfo, reading name, mail and image URL from indexes 0, 1 and 2, so the
     * array must have at least three entries.
     */
    public void updateAccountView(boolean setView, boolean loadImage) {
        if(setView == false) {
            defaultAccountLayout.setVisibility(View.VISIBLE);
            userAccountLayout.setVisibility(View.GONE);
        } else {
            defaultAccountLayout.setVisibility(View.GONE);
            userAccountLayout.setVisibility(View.VISIBLE);
            String[] data = DriveHelper.getAccountInfo(this);
            displayNameView.setText(data[0]);
            mailView.setText(data[1]);
            ImageLoader.loadImage(this, avatarView, data[2]);
        }
    }

    @Override
    public void signOut() {
        super.signOut();
        DriveHelper.clearAccountInfo();
        DriveHelper.getInstance().reset();
        DriveHelper.clearCachedData();
        new CallSyncer(this).deleteAll();
        updateAccountView(false, true);
    }

    @Override
    public void onLoaded() {
        interstitialReady = true;
    }

    @Override
    public void onClosed() {

    }

    /**
     * Counts a click only when the helper exists. The count must hit 1, 7, 13, and so on, and the
     * ad must be loaded at that moment, or the turn is lost: if the ad is still loading on click
     * 1, the next chance is click 7.
     */
    public boolean shouldShowInterstitial() {
        if(interstitialAd != null) {
            try {
                clickCount++;
                // an interstitial is offered on every sixth click
                if ((clickCount % 6 == 1) && isAdReady()) {
                    return true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void finish() {
        if(finishing) {
            // A non-empty launcher number means the splash activity is disabled through
            // DeviceUtils before the activity closes.
            final String launcher = SettingsFragment.getLauncherNumber(this);
            if(launcher != null && launcher.length() > 0) {
                DeviceUtils.disableSplashActivity(this);
            }
            super.finish();
        } else {
            final Fragment f = getCurrentFragment();
            if(f != null && f instanceof HomeFragment) {
                // finishWithRating(true) always sets finishing before it calls finish() again, so
                // this cannot loop.
                finishWithRating(true);
            } else {
                HomeFragment homeFragment = new HomeFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
            }
        }
    }

    /**
     * Callback run once the admin check passes or is not needed.
     */
    public static interface VerifiedAction {
        void onVerified();
    }

    /**
     * Prompts only when the last good check is at least 300000 ms old and a non-empty hash is
     * stored; otherwise the action runs at once. For example, after a check at time t, a call at
     * t+200000 runs directly and a call at t+300000 prompts. A wrong password shows an error,
     * empty input is ignored, and in both cases the action does not run.
     */
    public void requireAdminPassword(final VerifiedAction action) {
        // the admin password is asked again after five minutes
        if((System.currentTimeMillis() - lastPasswordCheck) >= 300000) {
            // The hash is read once here; the dialog callback compares against this captured
            // value.
            final SharedPreferences adminPref = getSharedPreferences("adminPref", Activity.MODE_PRIVATE);
            final String storedPasswordHash = adminPref.getString("adminPasswordHash", null);
            if(!TextUtils.isEmpty(storedPasswordHash)) {
                DialogUtils.createPasswordDialog(this, 0, false, new DialogUtils.PasswordCallback() {
                    @Override
                    public void onPasswordChanged(String oldPassword, String newPassword) {
                    }

                    @Override
                    public void onForgot() {
                    }

                    @Override
                    public void onIgnore() {
                    }

                    @Override
                    public void onPasswordSet(String password) {
                        if (!TextUtils.isEmpty(password)) {
                            // Only element 0 of the returned array is compared with the stored
                            // hash.
                            final String[] hash = AdminFragment.hashPassword(password);
                            if (hash != null && storedPasswordHash.equals(hash[0])) {
                                // Refreshing the timestamp opens a new no-prompt window, so later
                                // gated entries skip the dialog.
                                lastPasswordCheck = System.currentTimeMillis();
                                if (action != null) {
                                    action.onVerified();
                                }
                            } else {
                                DialogUtils.showMessageDialog(MainActivity.this, getString(R.string.app_name), getString(R.string.invalid_password), null);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }, true);
                // Returning here keeps the action from running before the password is checked.
                return;
            }
        }
        // Reached when the window is still open or no admin password has been set.
        action.onVerified();
    }

    public PlaybackController getRecorder() {
        return recorder;
    }

    /**
     * Null until the first fragment transaction commits, which is why callers test the type before
     * casting.
     */
    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.frame_container);
    }

    public void showHelpFragment() {
        HelpFragment helpFragment = new HelpFragment();
        getFragmentManager().beginTransaction().replace(R.id.frame_container, helpFragment).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("MainActivity", "onActivityResult, resultCode=" + resultCode + ", requestCode=" + requestCode);
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                PermissionUtils.requestOverlayPermissionSettings(this);
            }
        } else if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                final SharedPreferences prefs = getSharedPreferences("SettingsPref", Context.MODE_PRIVATE);
                // onCreate reads this flag on later launches to ask for capture again when the app
                // holds no pending grant.
                prefs.edit().putInt("autoDetectPhoneNumber", 1).apply();
                CallRecorderApp.getInstance().startPendingRequest(resultCode, data);
                SettingsFragment.startKeepAlive(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout dl = findViewById(R.id.drawer_layout);
        if (dl.isDrawerOpen(Gravity.START)) {
            dl.closeDrawer(Gravity.START);
        } else {
            final Fragment f = getCurrentFragment();
            boolean cancel = false;
            if (f != null && f instanceof HomeFragment) {
                try {
                    // clearChecked returning true means a selection was cleared and the press is
                    // used up. false leads to the default back handling, which ends in finish()
                    // and so in the rating flow.
                    cancel = !((HomeFragment) f).clearChecked();
                    if (cancel) {
                        super.onBackPressed();
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Video and reminder lists consume the press when clearSelection reports a cleared
                // selection; otherwise the code falls through to the return home.
                if (f != null && f instanceof VideoCallsFragment) {
                    if (((VideoCallsFragment) f).clearSelection()) {
                        cancel = true;
                    } else {
                        cancel = false;
                    }
                } else if (f != null && f instanceof ReminderFragment) {
                    if (((ReminderFragment) f).clearSelection()) {
                        cancel = true;
                    } else {
                        cancel = false;
                    }
                }
                if (cancel) {
                    return;
                }
                try {
                    title = getString(R.string.home);
                    getSupportActionBar().setTitle(title);
                    topbarLayout.setVisibility(View.GONE);
                    HomeFragment homeFragment = new HomeFragment();
                    // commitAllowingStateLoss avoids the IllegalStateException that commit()
                    // throws after the instance state has been saved.
                    getFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commitAllowingStateLoss();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached only when returning home or handling the home fragment threw.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read once for the API level checks throughout setup.
        final int version = Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ratePrefs = getSharedPreferences("rateAppPref", Activity.MODE_PRIVATE);

        // A fresh start, not a recreation, clears the cached license level and the package-install
        // tracking. A recreation only restores the click count.
        if (savedInstanceState == null) {
            LicenseUtils.resetCachedLevel();
            PackageInstallReceiver.installingPackage = null;
            PackageInstallReceiver.installedPackages.clear();
            AppInfoRegistry.clearPackages();
        } else {
            clickCount = savedInstanceState.getInt("mClickedCount", 0);
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.home);
        }
        title = getString(R.string.home);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Sections such as translate, statistics and reminder set only the title field. The
        // toolbar picks it up here once the drawer finishes closing, because closeDrawer animates
        // and this callback runs afterwards.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu for the new drawer state.
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (MainActivity.this.getSupportActionBar() != null) {
                    MainActivity.this.getSupportActionBar().setTitle(title);
                }
                MainActivity.this.invalidateOptionsMenu();
            }
        };
        // Matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        // navigation
        final View homeView = findViewById(R.id.homeView);
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                topbarLayout.setVisibility(View.GONE);
                title = getString(R.string.home);
                if (MainActivity.this.getSupportActionBar() != null) {
                    MainActivity.this.getSupportActionBar().setTitle(title);
                }
                showHomeFragment();
            }
        });

        // Drive cloud settings sit behind the admin password.
        final View cloudView = findViewById(R.id.cloudView);
        cloudView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.requireAdminPassword(new VerifiedAction() {
                    @Override
                    public void onVerified() {
                        drawerLayout.closeDrawer(Gravity.START);
                        topbarLayout.setVisibility(View.GONE);
                        title = getString(R.string.cloud);
                        if (MainActivity.this.getSupportActionBar() != null) {
                            MainActivity.this.getSupportActionBar().setTitle(title);
                        }
                        CloudFragment cloudFragment = new CloudFragment();
                        getFragmentManager().beginTransaction().replace(R.id.frame_container, cloudFragment).commit();
                    }
                });
            }
        });

        // Opens the VoIP section with its tab strip, starting on the video tab.
        View voipSettingsView = findViewById(R.id.voipSettingsView);
        voipSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.requireAdminPassword(new VerifiedAction() {
                    @Override
                    public void onVerified() {
                        drawerLayout.closeDrawer(Gravity.START);
                        title = getString(R.string.voip);
                        if (MainActivity.this.getSupportActionBar() != null) {
                            MainActivity.this.getSupportActionBar().setTitle(title);
                        }
                        topbarLayout.setVisibility(View.VISIBLE);
                        showVideoTab();
                    }
                });

            }
        });
        // The VoIP entry is hidden below API 18.
        if (version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            voipSettingsView.setVisibility(View.GONE);
        }

        // Admin settings open without the password check.
        View adminView = findViewById(R.id.adminView);
        adminView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                title = getString(R.string.admin);
                if (MainActivity.this.getSupportActionBar() != null) {
                    MainActivity.this.getSupportActionBar().setTitle(title);
                }
                AdminFragment fragment = new AdminFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        // Gated as well; showSettingsFragment closes the drawer and sets the title itself.
        final View settingsView = findViewById(R.id.settingsView);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.requireAdminPassword(new VerifiedAction() {
                    @Override
                    public void onVerified() {
                        showSettingsFragment();
                    }
                });
            }
        });

        final View gotoProView = findViewById(R.id.gotoProView);
        gotoProView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                purchaseProVersion();
            }
        });
        // The toolbar shows the new title only when the drawer close listener runs.
        final View translatedView = findViewById(R.id.translatedView);
        translatedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                topbarLayout.setVisibility(View.GONE);
                title = getString(R.string.translate_item_drawer);
                getFragmentManager().beginTransaction().replace(R.id.frame_container, new LanguagesFragment()).commit();
            }
        });
        final View helpView = findViewById(R.id.helpView);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                topbarLayout.setVisibility(View.GONE);
                title = getString(R.string.help);
                if (MainActivity.this.getSupportActionBar() != null) {
                    MainActivity.this.getSupportActionBar().setTitle(title);
                }
                showHelpFragment();
            }
        });
        final View statisticsView = findViewById(R.id.statisticsView);
        statisticsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                topbarLayout.setVisibility(View.GONE);
                title = getString(R.string.statistics);
                StatisticsPagerFragment fragment = new StatisticsPagerFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
        // A missing handler for the view intent, such as ActivityNotFoundException, is caught and
        // logged.
        final View youtubeView = findViewById(R.id.youtubeView);
        youtubeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final View remindView = findViewById(R.id.remindView);
        remindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(Gravity.START);
                topbarLayout.setVisibility(View.GONE);
                title = getString(R.string.reminder);
                ReminderFragment fragment = new ReminderFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
        // tab
        topbarLayout = findViewById(R.id.topbarLayout);
        // The tab views are used by showVideoTab and showSettingsTab to mark the selected tab.
        videoTab = findViewById(R.id.videoTabView);
        videoTabIndicator = findViewById(R.id.selectedVideoTabView);
        settingsTab = findViewById(R.id.settingsTabView);
        settingsTabIndicator = findViewById(R.id.selectedSettingsTabView);

        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoTab();
            }
        });
        settingsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsTab();
            }
        });
        // profile
        defaultAccountLayout = findViewById(R.id.defaultLayout);
        userAccountLayout = findViewById(R.id.userLayout);
        avatarView = findViewById(R.id.avatarView);
        displayNameView = findViewById(R.id.displayNameView);
        mailView = findViewById(R.id.mailView);
        // openAppCount grows only in finishWithRating. At 0 the app enables the soft recorder on
        // API 24+ and fetches the remote recorder config. From 20 on, the config is reported until
        // a success sets reportedConfig: at 19 nothing is reported, at 20 it is.
        final int count = ratePrefs.getInt("openAppCount", 0);
        Logger.info("MainActivity", "openCount=" + count);
        if (count < 1) {
            if (version >= Build.VERSION_CODES.N) {
                SettingsFragment.setSoftRecorder(this, true);
            }
            fetchRemoteConfig();
        } else if (count >= 20 && !ratePrefs.getBoolean("reportedConfig", false)) {
            reportConfig();
        }
        // The drawer profile reflects the stored sign-in state before any token refresh.
        updateAccountView(DriveHelper.isSignedIn(this), true);

        showPrivacyPolicy();

        // The pro app hides both the pro entry and the video channel entry.
        if (ProVersionChecker.isAppReady()) {
            gotoProView.setVisibility(View.GONE);
            youtubeView.setVisibility(View.GONE);
        } else {
            gotoProView.setVisibility(View.VISIBLE);
            showProPromo();
        }
        final RecordedCallTable table = new RecordedCallTable(this);
        // This message dialog is shown whenever RecordedCallTable reports itself empty.
        if (table.isEmpty()) {
            DialogUtils.showMessageDialogById(this, R.string.app_name, R.string.warning_exceed_calls);
        }
        // admob
        if (!ProVersionChecker.isAppReady()) {
            try {
                // The Mobile Ads SDK is initialized only for the non-pro app; a failure is logged
                // and setup continues.
                MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
            adsContainer = findViewById(R.id.adsLayout);
            // Posting waits until the container has been laid out, so getAdSize can read its real
            // width.
            adsContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadBannerAd();
                }
            });

            interstitialAd = new InterstitialAdHelper(this, this);
        }
        recorder = new PlaybackController(this);

        // check permissions
        if (PermissionUtils.checkAndRequestPermissions(this)) {
            Logger.debug("MainActivity", "onCreate, all permissions are granted");
            if (count < 1) {
                PermissionUtils.requestOverlayPermission(this, 100);
            } else if (!PermissionUtils.canDrawOverlays(this)) {
                requestOverlayPermission();
            }
        } else {
            Logger.debug("MainActivity", "onCreate, some permissions are not granted");
        }
        showHomeFragment();

        // The keep-alive foreground service starts on each launch when the setting is on.
        if (SettingsFragment.isKeepAppAlive(this)) {
            ContextCompat.startForegroundService(this, new Intent(this, KeepAppAliveService.class));
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean recordVoipVideo = prefs.getBoolean(getString(R.string.pref_record_voip_video), false);
        final boolean recordVoip = prefs.getBoolean(getString(R.string.pref_record_voip), false);
        final int grantedAccessibility = prefs.getInt(getString(R.string.pref_granted_accessibility_permission), 0);
        // The accessibility prompt appears when any VoIP recording option is on, or access was
        // granted before, and the service is currently disabled.
        if ((recordVoip || recordVoipVideo || grantedAccessibility == 1) && (!DeviceUtils.isAccessibilityServiceEnabled(getApplicationContext()))) {
            try {
                DialogUtils.showAccessibilityDialog(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final SharedPreferences autoDetectPrefs = getSharedPreferences("SettingsPref", Context.MODE_PRIVATE);
        // A stored flag with no grant held by the app leads to asking for screen capture again.
        if (autoDetectPrefs.getInt("autoDetectPhoneNumber", 0) == 1 && CallRecorderApp.getInstance().getPendingRequest() == null) {
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                requestScreenCapture(null);
            }
        }
        // Both license updates run off the main thread, and each catches Throwable, so one failing
        // does not stop the other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("MainActivity", "Updated Refunded result = " + LicenseHelper.fetchRefundedOrders());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    Logger.info("MainActivity", "Updated Prefix Recorded File Names result = " + LicenseHelper.fetchPrefixFileName());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Refreshes account tokens for an existing sign-in; the result arrives in
        // onTokensReceived.
        if (DriveHelper.isSignedIn(this)) {
            getSignedInAccountInfo(true);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.release();
        // Expired recordings are cleaned up each time the activity is destroyed, and the work runs
        // on a pool thread.
        deleteRecordedFiles();
        super.onDestroy();
        PermissionUtils.clearPermissions();
    }

    @Override
    public void onPause() {
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 7889) {
            if (PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
                PermissionUtils.requestOverlayPermission(this, 100);
            } else {
                DialogUtils.showMessageDialogWithCallbackById(this, R.string.app_name, R.string.warning_can_not_record_call, null);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mClickedCount", clickCount);
    }

    /**
     * A period of 0 or less turns the cleanup off. A period of 30 passes 30 to
     * markOldCallsDeleted, and the files of the returned rows are removed.
     */
    private void deleteRecordedFiles() {
        final int days = SettingsFragment.getDeletedCallsPeriod(this);
        if (days > 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final RecordedCallTable table = new RecordedCallTable(MainActivity.this);
                    // Rows are marked deleted first, then the files named by each row are
                    // removed from the recording folder. A missing file is passed over, since the
                    // delete result is ignored.
                    final List<RecordedCall> list = table.markOldCallsDeleted(days);
                    // Stored file names are relative to the recording folder, so each path is
                    // built against it.
                    final File dir = new File(RecordingStorage.getRecordedCallsPath());
                    File file;
                    for (RecordedCall call : list) {
                        file = new File(dir, call.getFileName());
                        file.delete();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Keeps the config with the highest verifiedCount, but the first pick needs at least 5. For
     * counts [3, 6, 9, 9], 3 is skipped, 6 is taken, and the first 9 replaces it; the second 9
     * does not, because the test is strict. A null result, null configs or a network error leave
     * settings unchanged.
     */
    private void fetchRemoteConfig() {
        new AsyncTask<Void, Void, ClientInfo>() {
            @Override
            protected ClientInfo doInBackground(Void... voids) {
                try {
                    return ActivationApi.getClientInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ClientInfo clientInfo) {
                super.onPostExecute(clientInfo);
                Logger.info("MainActivity", "onPostExecute, config=" + clientInfo);
                if (clientInfo != null) {
                    final ArrayList<RecorderConfig> configs = clientInfo.configs;
                    if (configs != null) {
                        RecorderConfig bestConfig = null;
                        for (RecorderConfig c : configs) {
                            if (bestConfig == null) {
                                if (c.verifiedCount >= 5) {
                                    bestConfig = c;
                                }
                            } else {
                                if (c.verifiedCount > bestConfig.verifiedCount) {
                                    bestConfig = c;
                                }
                            }
                        }
                        if (bestConfig != null) {
                            // The chosen config is applied by RecorderConfig.apply once the
                            // background fetch has returned.
                            RecorderConfig.apply(bestConfig);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Collects device info and posts it off the main thread. reportedConfig is set only when the
     * server returns a non-null result, so a failure retries on a later launch while the count
     * stays at 20 or more.
     */
    private void reportConfig() {
        new AsyncTask<Void, Void, ClientInfo>() {
            @Override
            protected ClientInfo doInBackground(Void... voids) {
                try {
                    final ClientInfo result = ClientInfo.collect();
                    return ActivationApi.postClientInfo(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ClientInfo clientInfo) {
                super.onPostExecute(clientInfo);
                if (clientInfo != null) {
                    // commit() writes synchronously on the main thread.
                    MainActivity.this.ratePrefs.edit().putBoolean("reportedConfig", true).commit();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showHomeFragment() {
        // Allows state loss so that calls after the instance state has been saved, including from
        // onCreate's flow, do not throw.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).commitAllowingStateLoss();
    }

    /**
     * Hides the VoIP tab strip, because settings are not part of that section.
     */
    public void showSettingsFragment() {
        drawerLayout.closeDrawer(Gravity.START);
        topbarLayout.setVisibility(View.GONE);

        title = getString(R.string.menu_settings);
        if (MainActivity.this.getSupportActionBar() != null) {
            MainActivity.this.getSupportActionBar().setTitle(title);
        }

        getFragmentManager().beginTransaction().replace(R.id.frame_container, new SettingsFragment()).commit();
    }

    /**
     * Highlights the video tab, moves the indicator and swaps in the video calls list.
     */
    private void showVideoTab() {
        settingsTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        videoTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));

        settingsTabIndicator.setVisibility(View.INVISIBLE);
        videoTabIndicator.setVisibility(View.VISIBLE);

        getFragmentManager().beginTransaction().replace(R.id.frame_container, new VideoCallsFragment()).commit();
    }

    /**
     * Mirror of showVideoTab for the VoIP settings page.
     */
    private void showSettingsTab() {
        settingsTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
        videoTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));

        settingsTabIndicator.setVisibility(View.VISIBLE);
        videoTabIndicator.setVisibility(View.INVISIBLE);

        getFragmentManager().beginTransaction().replace(R.id.frame_container, new VoipSettingsFragment()).commit();
    }

    /**
     * Raises openAppCount on every call, then prompts for a rating while none is recorded and the
     * new count mod 4 is 3 (3, 7, 11, ...). For example, a stored 2 becomes 3 and prompts. With
     * finish true, either answer closes the activity; with false, only the count changes.
     */
    public void finishWithRating(final boolean finish) {
        boolean rated = ratePrefs.getBoolean("ratedApp", false);
        int count = ratePrefs.getInt("openAppCount", 0) + 1;
        Logger.debug("NetworkUtils.rateApp", "rated=" + rated + ", count=" + count);
        ratePrefs.edit().putInt("openAppCount", count).apply();
        if (!rated && ((count % 4) == 3)) {
            DialogUtils.showConfirmDialogById(this, R.string.rate, R.string.rate_app_msg, new DialogUtils.ConfirmCallback() {
                @Override
                public void onOk() {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A market: URI opens the app's store page; if no app handles it, the
                        // exception is caught and ratedApp stays false.
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                        ratePrefs.edit().putBoolean("ratedApp", true).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (finish) {
                        // The flag must be set first so that finish() really closes instead of
                        // routing back home.
                        finishing = true;
                        MainActivity.this.finish();
                    }
                }


                @Override
                public void onCancel() {
                    if (finish) {
                        finishing = true;
                        MainActivity.this.finish();
                    }
                }
            });
        } else if (finish) {
            finishing = true;
            finish();
        }
    }

    @Override
    public void onTokensReceived(String accessToken, String displayName, String mail, String photoUrl) {
        if (TextUtils.isEmpty(mail) == false) {
            // Read before the new mail is saved, so it reflects the sign-in state from before this
            // delivery.
            final boolean signedIn = DriveHelper.isSignedIn(this);
            final String signedMail = DriveHelper.getInstance().getMail();
            if (!mail.equals(signedMail)) {
                DriveHelper.getInstance().reset();
                DriveHelper.saveMail(this, mail);
                DriveHelper.saveTokens(this, accessToken, displayName, photoUrl);
            }
            updateAccountView(true, true);
            if (getCurrentFragment() instanceof CloudFragment) {
                ((CloudFragment) getCurrentFragment()).showLogoutButton();
            }
            if (signedIn == false) {
                checkDriveLogin(new WeakReference<MainActivity>(this));
            } else {
                DriveHelper.requestSync();
            }
        }
    }

    /**
     * Static, with a WeakReference, so the background Drive lookup does not keep the activity
     * alive. The result goes unused if the activity is gone or finishing.
     */
    private static void checkDriveLogin(final WeakReference<MainActivity> activityRef) {
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {
                return DriveHelper.getInstance().hasBackup();
            }

            @Override
            protected void onPostExecute(Boolean signedIn) {
                super.onPostExecute(signedIn);
                MainActivity activity = activityRef.get();
                if (activity != null && activity.isFinishing() == false) {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The value is hasBackup's result: a backup leads to the restore password
                    // prompt, otherwise a plain sync.
                    if (signedIn) {
                        promptBackupPassword(activity);
                    } else {
                        DriveHelper.requestSync();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Activity activity = activityRef.get();
                if (activity != null) {
                    try {
                        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.loading));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works only on API 21+; below that nothing happens and the callback is never called. On
     * confirm, the system capture intent starts with code 105, and the caller's callback runs
     * right after launch, before any result arrives.
     */
    public void requestScreenCapture(final DialogUtils.ConfirmCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DialogUtils.showConfirmDialog(this, getString(R.string.app_name), getString(R.string.warning_capture_screen), new DialogUtils.ConfirmCallback() {
                @Override
                public void onOk() {
                    final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 105);
                    if (callback != null) {
                        callback.onOk();
                    }
                }

                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        }
    }

    /**
     * A password is turned into an HMAC signature before restoring. Ignore syncs without
     * restoring, Forgot signs out and shows the login button, and Cancel does nothing.
     */
    private static void promptBackupPassword(final MainActivity activity) {
        DialogUtils.showPasswordDialog(activity, 0, true, new DialogUtils.PasswordCallback() {
            @Override
            public void onPasswordSet(String password) {
                restoreBackup(new WeakReference<MainActivity>(activity), LicenseUtils.hmacSignature(password));
            }

            @Override
            public void onPasswordChanged(String oldPassword, String newPassword) {

            }

            @Override
            public void onIgnore() {
                DriveHelper.requestSync();
            }

            @Override
            public void onForgot() {
                activity.signOut();
                if (activity.getCurrentFragment() instanceof CloudFragment) {
                    ((CloudFragment) activity.getCurrentFragment()).showLoginButton();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Exceptions are stored in the task's field and the result stays false, so onPostExecute can
     * choose the message on the main thread.
     */
    private static void restoreBackup(final WeakReference<MainActivity> activityRef, final String password) {
        new AsyncTask<Void, Void, Boolean>() {
            Dialog progressDialog;
            Exception e;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    result = DriveHelper.getInstance().restore(password);
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                    this.e = e;
                } catch (WrongPasswordException w) {
                    w.printStackTrace();
                    this.e = w;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    this.e = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.e = e;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.e = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                final MainActivity activity = activityRef.get();
                if (activity != null && activity.isFinishing() == false) {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // A successful restore is followed by a sync. A false result with no stored
                    // exception shows nothing.
                    if (ok) {
                        DriveHelper.requestSync();
                    } else {
                        if (e != null) {
                            int message = R.string.error;
                            DialogUtils.MessageCallback callback = null;
                            // A wrong password gets its own message, other errors a generic one,
                            // and in both cases OK reopens the password prompt.
                            if (e instanceof WrongPasswordException) {
                                message = R.string.invalid_password;
                                callback = new DialogUtils.MessageCallback() {
                                    @Override
                                    public void onOk() {
                                        promptBackupPassword(activity);
                                    }
                                };
                            } else {
                                callback = new DialogUtils.MessageCallback() {
                                    @Override
                                    public void onOk() {
                                        promptBackupPassword(activity);
                                    }
                                };
                            }
                            DialogUtils.showMessageDialogWithCallbackById(activity, R.string.app_name, message, callback);
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Activity activity = activityRef.get();
                if (activity != null) {
                    try {
                        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.loading));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Converts the container width from pixels to dp for the adaptive banner: 1080 px at density
     * 2.625 gives (int) 411.43, which is 411 dp. An unmeasured container, width 0, falls back to
     * the full screen width.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager()
                .getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adsContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Removes any earlier children, so repeated calls leave one banner in the container.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(getAdSize());
        adsContainer.removeAllViews();
        adsContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Needs both the helper and a loaded ad; shouldShowInterstitial relies on this.
     */
    private boolean isAdReady() {
        return (interstitialAd != null && interstitialAd.isAdLoaded());
    }

    /**
     * Shows at most once per activity instance, and only after onLoaded has fired.
     */
    public void maybeShowInterstitial() {
        if (!interstitialShown && interstitialReady) {
            if (interstitialAd != null) {
                interstitialAd.showAd();
                interstitialShown = true;
            }
        }
    }

    /**
     * Applies no readiness or cadence check of its own; that is left to the helper.
     */
    public void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    /**
     * Runs for non-pro installs with openAppCount at 10 or more when ProVersionChecker allows the
     * notice. It hides the fragment container and shows a dialog whose OK button calls
     * purchaseProVersion.
     */
    private void showProPromo() {
        if (!ProVersionChecker.isAppReady()) {
            int count = ratePrefs.getInt("openAppCount", 0);
            if (count >= 10 && ProVersionChecker.shouldShowProNotice()) {
                final View frameLayout = findViewById(R.id.frame_container);
                if (frameLayout != null) {
                    frameLayout.setVisibility(View.GONE);
                }
                DialogUtils.createSimpleDialog(MainActivity.this, R.string.app_name, R.string.buy_pro_version_notification, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchaseProVersion();
                    }
                });
            }
        }
    }

    /**
     * Shown on each launch until the user agrees; only agreement stores shownPolicy. The tutorial
     * button ends the whole process with System.exit(0).
     */
    public void showPrivacyPolicy() {
        if (!ratePrefs.getBoolean("shownPolicy", false)) {
            DialogUtils.createPolicyDialog(this, new DialogUtils.PolicyCallback() {
                @Override
                public void onTutorial() {
                    System.exit(0);
                }

                @Override
                public void onOk(boolean agreed) {
                    if (agreed) {
                        ratePrefs.edit().putBoolean("shownPolicy", true).commit();
                    }
                }
            }).show();
        }
    }

    /**
     * Skipped once hideDrawOverlay is stored. The tutorial opens the URL from a string resource
     * and shows any error as a toast. OK always goes on to the overlay request, code 100, and
     * agreement only hides the dialog on later launches.
     */
    public void requestOverlayPermission() {
        if (!ratePrefs.getBoolean("hideDrawOverlay", false)) {
            DialogUtils.createDrawPopupDialog(this, new DialogUtils.PolicyCallback() {
                @Override
                public void onTutorial() {
                    try {
                        final String url = MainActivity.this.getString(R.string.youtube_request_popup_permission_mezu);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        MainActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onOk(boolean agreed) {
                    if (agreed) {
                        ratePrefs.edit().putBoolean("hideDrawOverlay", true).commit();
                    }
                    PermissionUtils.requestOverlayPermission(MainActivity.this, 100);
                }
            }).show();
        }
    }
}
