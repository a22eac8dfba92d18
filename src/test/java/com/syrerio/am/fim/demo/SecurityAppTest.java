package com.syrerio.am.fim.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityAppTest {

    private static final String RESET = "The application has been reset, please visit "
            + "your application management interface to manage your registrations.";

    private static Path users;

    /** Starts the stand-in server (stubs/) once, before Constants reads its address. */
    @BeforeClass
    public static void startServer() throws IOException {
        if (users != null) return;
        users = Files.createTempFile("users", ".txt");
        Files.copy(Path.of("stubs/users.txt"), users, StandardCopyOption.REPLACE_EXISTING);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OAuthServer.java",
                "0", users.toString(), "3600").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("oauth.server", line.substring(line.indexOf("http")));
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The name of the activity that the given one started last, or null. */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws ClassNotFoundException {
        return start((Class<Activity>) Class.forName(started(from)));
    }

    /** Waits for the AsyncTask behind the progress dialog on screen, then runs its onPostExecute. */
    private static void awaitTask() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the task did not end");
    }

    private static View lastChild(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static OAuthTokenVO storedToken() {
        try {
            return Util.readTokenFromFile(RuntimeEnvironment.getApplication());
        } catch (IOException e) {
            return null;
        }
    }

    /** Registers from the home screen by typing the code, and returns the register screen. */
    private static Activity register(String code) throws Exception {
        Activity home = start(OAuthClientAppActivity.class);
        home.findViewById(R.id.register_button).performClick();
        Activity register = next(home);
        ((EditText) register.findViewById(R.id.register_edit)).setText(code);
        lastChild(register).performClick();
        awaitTask();
        return register;
    }

    private static void store(String extra) throws IOException {
        Util.writeTokenToFile(RuntimeEnvironment.getApplication(), new OAuthTokenVO(storedToken() + extra));
    }

    private static String rows(Activity profile) {
        ListAdapter adapter = ((GetProfileActivity) profile).getListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            sb.append(row.get("name")).append('=').append(row.get("value")).append(';');
        }
        return sb.toString();
    }

    private static Activity openProfile() throws Exception {
        Activity profile = start(GetProfileActivity.class);
        awaitTask();
        return profile;
    }

    @Test
    public void homeStartsUnregisteredOrRegisteredWithAStoredToken() throws IOException {
        Activity home = start(OAuthClientAppActivity.class);
        assertEquals(home.getString(R.string.home_registration_status), text(home, R.id.home_registration_status));
        assertEquals(View.GONE, home.findViewById(R.id.home_app_instance).getVisibility());
        assertFalse(home.findViewById(R.id.profile_button).isEnabled());

        Util.writeTokenToFile(home, new OAuthTokenVO("access", "bearer", "", "instance=1", "refresh", 3600));
        home = start(OAuthClientAppActivity.class);
        assertEquals("This device is currently registered as: ", text(home, R.id.home_registration_status));
        assertEquals("instance=1", text(home, R.id.home_app_instance));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_app_instance).getVisibility());
        assertEquals(home.getString(R.string.home_reset_button), text(home, R.id.register_button));
        assertTrue(home.findViewById(R.id.profile_button).isEnabled());
    }

    @Test
    public void backIsIgnoredAtHomeAndGoesHomeElsewhere() throws Exception {
        Activity home = start(OAuthClientAppActivity.class);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertNull(started(home));

        Activity register = start(RegisterAppActivity.class);
        register.onBackPressed();
        assertEquals(OAuthClientAppActivity.class.getName(), started(register));

        register("K2M8P4");
        Activity profile = openProfile();
        profile.onBackPressed();
        assertEquals(OAuthClientAppActivity.class.getName(), started(profile));
    }

    @Test
    public void registeringACodeReturnsHomeRegistered() throws Exception {
        Activity home = next(register("Q7+Z/w=="));
        String appInstance = storedToken().getAppInstance();
        assertEquals(20, appInstance.length());
        assertEquals(appInstance, text(home, R.id.home_app_instance));
        assertTrue(home.findViewById(R.id.profile_button).isEnabled());
    }

    @Test
    public void registrationRefusesEmptyAndUnknownCodesAndSkipsToProfileWhenRegistered() throws Exception {
        Activity register = register("");
        assertEquals(register.getString(R.string.empty_registration_code), ShadowToast.getTextOfLatestToast());
        assertNull("no request is made", ShadowDialog.getLatestDialog());

        register = register("UNKNOWN");
        assertEquals(register.getString(R.string.invalid_registration_code), ShadowToast.getTextOfLatestToast());
        assertNull(started(register));
        assertNull(storedToken());

        register("K2M8P4");
        assertEquals(GetProfileActivity.class.getName(), started(start(RegisterAppActivity.class)));
    }

    @Test
    public void profileListsUsernameFirstThenSortedAttributesAndRefreshes() throws Exception {
        Activity home = next(register("7DQ3K9"));
        home.findViewById(R.id.profile_button).performClick();
        Activity profile = next(home);
        awaitTask();
        String rows = "username=jdoe;displayName=Jane Doe;employeeNumber=1042;mail=jane.doe@mail.example\njdoe@mail.example;";
        assertEquals(rows, rows(profile));
        assertFalse(text(profile, R.id.profile_last_refreshed).isEmpty());

        Files.writeString(users, Files.readString(users).replace("employeeNumber=1042", "employeeNumber=2048"));
        try {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch ends before the UI thread runs
            profile.findViewById(R.id.refresh_button).performClick();
            assertEquals("the rows change on the UI thread only", rows, rows(profile));
            awaitTask();
            assertEquals(rows.replace("1042", "2048"), rows(profile));
        } finally {
            Files.copy(Path.of("stubs/users.txt"), users, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void profileRefreshesExpiredOrRefusedTokensOnceAndRegistersWithoutOne() throws Exception {
        assertEquals(RegisterAppActivity.class.getName(), started(start(GetProfileActivity.class)));

        register("K2M8P4");
        OAuthTokenVO registered = storedToken();
        store("&expiresAt=1000");
        Activity profile = openProfile();
        OAuthTokenVO refreshed = storedToken();
        assertNotEquals(registered.getAccessToken(), refreshed.getAccessToken());
        assertEquals(registered.getAppInstance(), refreshed.getAppInstance());
        assertFalse(refreshed.isExpired());
        assertEquals("username=asmith;displayName=Alex Smith;", rows(profile));

        store("&accessToken=refused");
        profile = openProfile();
        assertEquals("username=asmith;displayName=Alex Smith;", rows(profile));
        assertNotEquals("refused", storedToken().getAccessToken());

        store("&accessToken=refused&refreshToken=refused");
        profile = openProfile();
        assertEquals("Failed to retrieve profile", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows(profile));
    }

    @Test
    public void unregisterDeletesTheTokenAndOpensRegistration() throws Exception {
        Activity profile = start(GetProfileActivity.class);
        lastChild(profile).performClick();
        assertEquals("This device is not currently registered", ShadowToast.getTextOfLatestToast());

        register("K2M8P4");
        profile = openProfile();
        lastChild(profile).performClick();
        assertNull(storedToken());
        assertEquals(RESET, ShadowToast.getTextOfLatestToast());
        assertEquals(RegisterAppActivity.class.getName(), started(profile));
    }

    @Test
    public void resetOnHomeFlipsToUnregisteredInPlace() throws Exception {
        Activity home = next(register("K2M8P4"));
        home.findViewById(R.id.register_button).performClick();
        assertNull(storedToken());
        assertEquals(RESET, ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.home_registration_status), text(home, R.id.home_registration_status));
        assertEquals(View.GONE, home.findViewById(R.id.home_app_instance).getVisibility());
        assertFalse(home.findViewById(R.id.profile_button).isEnabled());
        assertEquals(home.getString(R.string.home_register_button), text(home, R.id.register_button));

        home.findViewById(R.id.register_button).performClick();
        assertEquals(RegisterAppActivity.class.getName(), started(home));
    }

    @Test
    public void tokenMainPrintsMinusOneTwice() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            OAuthTokenVO.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("-1\n-1\n", printed.toString());
    }
}
