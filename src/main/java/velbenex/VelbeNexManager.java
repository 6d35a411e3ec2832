/*
 * Wraps Play Games sign-in, leaderboards and achievements for one activity, and reports login
 * state back through an IVelbeNex callback. initVelbeNex must run first. It loads the achievement
 * and leaderboard id arrays from resources, finds the dark background view, initializes the SDK
 * and checks authentication asynchronously. When authenticated, it loads the current player to
 * pass the name and icon to the callback, and it creates the achievement, leaderboard and events
 * clients. Otherwise onDisconnected clears the state. Later calls turn integer indexes into ids
 * from those arrays, and most of them act only when the player is signed in and the needed client
 * exists.
 */
package velbenex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class VelbeNexManager {
    /**
     * Only the getCurrentPlayer failure logs use this tag; the other logs pass literal tags.
     */
    private static final String TAG = "TanC";
    private IVelbeNex iVelbeNex;
    /**
     * getInstance creates this on its first call, with no locking, and returns the same object
     * after that.
     */
    private static VelbeNexManager singleton;
    private Activity mActivity;

    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private EventsClient mEventsClient;
    /**
     * Found in the activity's layout during initVelbeNex. onShowLeaderboardsRequested makes it
     * visible and leaderboardClosed hides it, so the layout must contain a view with this id.
     */
    private ConstraintLayout darkBackground;
    private String  mDisplayName       = "";
    private String[] leaderboardsIds;
    private final AccomplishmentsOutbox mOutbox     = new AccomplishmentsOutbox();
    private GamesSignInClient gamesSignInClient;
    /**
     * Static and public, so it is shared across the process. It becomes true only once the current
     * player has loaded, and it turns false through onDisconnected or a failed player lookup.
     */
    public static boolean isLogged=false;
    /**
     * Starts empty, holds the player's name once loaded, and is set to a single space by
     * onDisconnected.
     */
    private String displayName = "";
    public static VelbeNexManager getInstance(){
        if (singleton == null){
            singleton = new VelbeNexManager();
        }
        return singleton;
    }
    private String[] achievementIds;
    /**
     * gogleGames receives every login change and the player icon. The resource arrays must be
     * ordered to match the integer indexes that the later submit, show, unlock and increment calls
     * pass in.
     */
    public void initVelbeNex(Activity activity,IVelbeNex gogleGames){

        achievementIds=activity.getResources().getStringArray(R.array.achievement);

        leaderboardsIds = activity.getResources().getStringArray(R.array.leaderboards);

        darkBackground=activity.findViewById(R.id.dark_background);
        this.mActivity=activity;
        this.iVelbeNex=gogleGames;
        // The SDK is initialized before any Play Games client is requested below.
        PlayGamesSdk.initialize(activity);
        gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);
        // This listener runs asynchronously, so the clients stay null and isLogged stays false
        // until it completes. Calls made before then fall through their guards and do nothing.
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            // A failed task counts as not authenticated, and the short-circuit means getResult is
            // read only when the task succeeded.
            boolean isAuthenticated =
                    (isAuthenticatedTask.isSuccessful()) &&
                            isAuthenticatedTask.getResult().isAuthenticated();

            if (isAuthenticated) {
                // Continue with Play Games Services
                Log.e("playGamesTest", "initVelbeNex: authenticated true" );
                // The player lookup is a second async task, so the clients below are created
                // before isLogged becomes true.
                PlayGames.getPlayersClient(mActivity).getCurrentPlayer()
                        .addOnCompleteListener(new OnCompleteListener<Player>() {
                            @Override
                            public void onComplete(@NonNull Task<Player> task) {
                                // task.getResult throws if the player request failed, and the
                                // catch turns that into a logged-out report.
                                try {
                                    // Get the display name and icon of the current player.
                                    displayName = task.getResult().getDisplayName();
                                    Uri imageUri = task.getResult().getIconImageUri();
                                    isLogged=true;
                                    iVelbeNex.setLogin(true, displayName);

                                    // When the player has no icon URI, setImage is not called and
                                    // the callback keeps whatever image it had.
                                    if (imageUri != null) {
                                        iVelbeNex.setImage(imageUri.toString());
                                    }


                                } catch (Throwable whoops) {
                                    Log.e(TAG, "getCurrentPlayer failed", whoops);
                                    // The clients stay, since the player is authenticated.
                                    isLogged = false;
                                    iVelbeNex.setLogin(false, "");
                                }
                            }
                        });
                // These clients are created whenever authentication succeeds, even if the player
                // lookup later fails. Unlock and increment only check the client, not isLogged.
                mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
                mLeaderboardsClient = PlayGames.getLeaderboardsClient(mActivity);
                mEventsClient = PlayGames.getEventsClient(mActivity);

            } else {
                // This also tells the callback setLogin(false, "").
                onDisconnected();
                Log.e("playGamesTest", "initVelbeNex: authenticated false" );
            }
            mDisplayName = displayName;
        });



    }
    /**
     * The result comes from the static isLogged flag, not from the sign-in client. It is true only
     * after the player's details have loaded.
     */
    public boolean isSignedIn() {
        if (isLogged==true){
            return true;
        }else{
            return false;

        }
    }


    /**
     * This needs initVelbeNex() to have run first, because it reuses gamesSignInClient. It only
     * re-checks authentication and repeats the same setup; it launches no sign-in screen.
     */
    public void startSignInIntent() {
        // Everything inside is wrapped, so a throw while starting the check is silently dropped.
        // For example, if initVelbeNex never ran, gamesSignInClient is null and the resulting
        // exception is caught here.
        try {
            gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                boolean isAuthenticated =
                        (isAuthenticatedTask.isSuccessful()) &&
                                isAuthenticatedTask.getResult().isAuthenticated();

                if (isAuthenticated) {
                    // Continue with Play Games Services
                    Log.e("playGamesTest", "initVelbeNex: authenticated true" );
                    PlayGames.getPlayersClient(mActivity).getCurrentPlayer()
                            .addOnCompleteListener(new OnCompleteListener<Player>() {
                                @Override
                                public void onComplete(@NonNull Task<Player> task) {
                                    try {
                                        // Get the display name and icon of the current player.
                                        displayName = task.getResult().getDisplayName();
                                        Uri imageUri = task.getResult().getIconImageUri();
                                        isLogged=true;
                                        iVelbeNex.setLogin(true, displayName);

                                        if (imageUri != null) {
                                            iVelbeNex.setImage(imageUri.toString());
                                        }


                                    } catch (Throwable whoops) {
                                        Log.e(TAG, "getCurrentPlayer failed", whoops);
                                        // The clients stay, since the player is authenticated.
                                        isLogged = false;
                                        iVelbeNex.setLogin(false, "");
                                    }
                                }
                            });
                    mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
                    mLeaderboardsClient = PlayGames.getLeaderboardsClient(mActivity);
                    mEventsClient = PlayGames.getEventsClient(mActivity);

                } else {
                    onDisconnected();
                    Log.e("playGamesTest", "initVelbeNex: authenticated false" );
                }
            });
        }catch (Throwable e){

        }
    }


    public void signOut() {
        if (isSignedIn()) {
        }
    }


    /**
     * Returns "" before any sign-in, " " after onDisconnected, and the player's display name once
     * it has loaded.
     */
    public String getUserName() {
        return displayName;
    }

    /**
     * Only the achievements and leaderboards clients are cleared; mEventsClient keeps whatever it
     * held.
     */
    public void onDisconnected() {
        isLogged=false;
        displayName = " ";
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        iVelbeNex.setLogin(false,"");
    }

    public static final int RC_SIGN_IN = 9001;
    /**
     * This request code is passed to startActivityForResult for both the leaderboard and
     * achievements screens.
     */
    public static final int RC_UNUSED = 5001;



    /**
     * index selects from leaderboardsIds, so index 1 with three ids posts to the second
     * leaderboard. An out-of-range index throws here, because this method has no catch.
     */
    public void submitScore(final int index, final long score) {


        if (isSignedIn() == false) {
            return;
        }
        final String leaderboardId = leaderboardsIds[index];


        if (mLeaderboardsClient != null) {
            // The player's all-time public score is loaded first, and the submission happens only
            // in its success listener, so a failed load submits nothing. The loaded score is not
            // compared with the new one.
            mLeaderboardsClient.loadCurrentPlayerLeaderboardScore(
                    leaderboardId,
                    LeaderboardVariant.TIME_SPAN_ALL_TIME,
                    LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {

                            mLeaderboardsClient.submitScore(
                                    leaderboardId,
                                    score);
                            Log.e("scoregpg ","scoregpg "+score);

                        }
                    });

        }
    }

    /**
     * Passing true to load forces fresh event data instead of cached data. Nothing happens while
     * mEventsClient is null.
     */
    private void loadAndPrintEvents() {
        if (mEventsClient != null) {
            mEventsClient
                    .load(true)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<EventBuffer>>() {
                        @Override
                        public void onSuccess(AnnotatedData<EventBuffer> eventBufferAnnotatedData) {
                            EventBuffer eventBuffer = eventBufferAnnotatedData.get();

                            // count stays 0 when the buffer is null, so the loop is skipped and
                            // never touches a null buffer.
                            int count = 0;
                            if (eventBuffer != null) {
                                count = eventBuffer.getCount();
                            }
                            for (int i = 0; i < count; i++) {
                                com.google.android.gms.games.event.Event event = eventBuffer.get(i);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
        }
    }
    private void pushAccomplishments() {
        isSignedIn();
    }
    /**
     * Hides the overlay that onShowLeaderboardsRequested made visible; without this call it stays
     * on screen after the leaderboard closes.
     */
    public void leaderboardClosed() {
        darkBackground.setVisibility(View.GONE);
    }
    /**
     * id is a decimal string index into leaderboardsIds, so "0" opens the first leaderboard. A
     * non-numeric or out-of-range id throws, and nothing here catches it.
     */
    public void onShowLeaderboardsRequested(String id) {

        if (isSignedIn()) {
            if (mLeaderboardsClient != null) {
                mLeaderboardsClient.getLeaderboardIntent(leaderboardsIds[Integer.parseInt(id)])
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                // The overlay is shown only once the intent is ready, right before
                                // the leaderboard activity starts. It stays visible until
                                // leaderboardClosed is called.
                                darkBackground.setVisibility(View.VISIBLE);

                                mActivity.startActivityForResult(intent, RC_UNUSED);

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
            }
        }
    }
    /**
     * Works like the leaderboard path but without the dark background overlay, and on failure it
     * does nothing.
     */
    public void onShowAchievementsRequested() {
        if (isSignedIn()) {
            if (mAchievementsClient != null) {
                mAchievementsClient.getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {

                                mActivity.startActivityForResult(intent, RC_UNUSED);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
            }
        }
    }

    //End leaderboard

    //Start achivements
    public void unlockAchivement(int id){

        // id indexes achievementIds, and a bad index throws ArrayIndexOutOfBoundsException, which
        // is caught and ignored. Only the client is checked, not isLogged, so unlocking works once
        // the player is authenticated even if the player lookup failed.
        try {
            if (mAchievementsClient != null) {
                mAchievementsClient.unlock(achievementIds[id]);

            }
        }catch (Exception e){

        }
    }
    /**
     * Adds score steps to the incremental achievement at index id; for example, id 2 with score 5
     * adds 5 to the third achievement id. The log tag carries the id and the message carries the
     * amount.
     */
    public void incrementAchivement(int id, int score){
        Log.e("id : " + id,"score : " + score);
        try {
            if (mAchievementsClient != null) {
                mAchievementsClient.increment(achievementIds[id], score);
            }
        }catch (Exception e){

        }
    }
}
