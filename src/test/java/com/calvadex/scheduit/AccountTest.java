package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.Activities.ResetPasswordActivity;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;
import com.calvadex.scheduit.LoggedOutActivities.SignUpActivity;
import com.calvadex.scheduit.Onboarding.YourIndustryActivity;
import com.calvadex.scheduit.Utils.ScheduitData;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class AccountTest extends AppTest {

    private MainLoggedOut start() {
        // A fresh launch with nobody signed in has to lead to MainLoggedOut.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return next(main, MainLoggedOut.class);
    }

    /** From the launcher: Sign up, the form, and back on MainLoggedOut with RESULT_OK. */
    static MainLoggedOut signUp(MainLoggedOut loggedOut, String name, String email, String password) {
        click(loggedOut, R.id.btnSignUp);
        // Robolectric records a started activity without running it, so the test takes the intent,
        // builds SignUpActivity itself and later hands the result back by hand.
        Intent intent = shadowOf(loggedOut).getNextStartedActivityForResult().intent;
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        type(signUp, R.id.txtDisplayName, name);
        type(signUp, R.id.txtEmail, email);
        type(signUp, R.id.txtPassword, password);
        click(signUp, R.id.btnSignUp);
        // The API answers on the main looper after the request, so the form finishes only some
        // time after the click.
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Delivers the sign-up result to the launcher screen, as the system would on return.
        shadowOf(loggedOut).receiveResult(intent, Activity.RESULT_OK, null);
        return loggedOut;
    }

    private StubServer.User stored(String email) {
        // A linear search by email; null when no stored user has it.
        for (StubServer.User user : server.users.values()) {
            if (user.email.equals(email)) return user;
        }
        return null;
    }

    @Test
    public void signUpCreatesTheUserAndGoesOn() {
        MainLoggedOut loggedOut = signUp(start(), "Erin Example", "erin@example.com", "longpassword");

        StubServer.User user = stored("erin@example.com");
        assertEquals("Erin Example", user.displayName);
        // The server keeps only the hash of the password, and the test compares that hash.
        assertEquals(StubServer.hash("longpassword"), user.passwordHash);
        assertEquals(user.id, (int) ScheduitData.getInstance(loggedOut).getCurrentUser().getUserId());
        // The Parse id comes from a separate request that nothing waits on, so the test polls
        // until the server has it.
        waitFor(() -> stored("erin@example.com").parseId != null);
        // Up on the first step leaves the profile unfinished: the next launch goes back to it
        menu(next(loggedOut, YourIndustryActivity.class), android.R.id.home);
        // A new launch of MainActivity must go straight back to the first onboarding step.
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), YourIndustryActivity.class);
    }

    @Test
    public void signUpChecksItsFieldsAndRefusesATakenEmail() {
        MainLoggedOut loggedOut = start();
        click(loggedOut, R.id.btnSignUp);
        SignUpActivity signUp = next(loggedOut, SignUpActivity.class);
        // Each failed attempt keeps the form open, in this order: all fields empty, a malformed
        // email, a password under 8 characters, then an email that is already taken.
        click(signUp, R.id.btnSignUp);
        waitForText(signUp, "Please fill in all fields");
        type(signUp, R.id.txtDisplayName, "Someone");
        type(signUp, R.id.txtEmail, "not-an-email");
        type(signUp, R.id.txtPassword, "longpassword");
        click(signUp, R.id.btnSignUp);
        waitForText(signUp, "Please enter a valid email address");
        type(signUp, R.id.txtEmail, "alice@example.com");
        type(signUp, R.id.txtPassword, "short");
        click(signUp, R.id.btnSignUp);
        waitForText(signUp, "Password must be at least 8 characters long");
        type(signUp, R.id.txtPassword, "longpassword");
        click(signUp, R.id.btnSignUp);
        waitForText(signUp, "Couldn't create user. Please try again.");
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void signInShowsTheServersErrorThenOpensMain() {
        MainLoggedOut loggedOut = start();
        click(loggedOut, R.id.btnSignIn);
        waitForText(loggedOut, "Please fill in all fields");
        type(loggedOut, R.id.txtEmail, "alice@example.com");
        type(loggedOut, R.id.txtPassword, "wrong-password");
        click(loggedOut, R.id.btnSignIn);
        waitForText(loggedOut, "Username or password is incorrect");
        // Only the email changes here; the wrong password typed before is still in its field.
        type(loggedOut, R.id.txtEmail, "nobody@example.com");
        click(loggedOut, R.id.btnSignIn);
        // An unknown email gets a different message from a wrong password, as the server reports
        // them.
        waitForText(loggedOut, "Username is incorrect");

        type(loggedOut, R.id.txtEmail, "alice@example.com");
        type(loggedOut, R.id.txtPassword, "password1");
        click(loggedOut, R.id.btnSignIn);
        waitFor(loggedOut::isFinishing);
        assertEquals("Alice Smith", ScheduitData.getInstance(loggedOut).getCurrentUser().getDisplayName());
        next(loggedOut, MainActivity.class);
    }

    @Test
    public void resetPasswordRecordsAKnownEmailAndRefusesAnUnknownOne() {
        MainLoggedOut loggedOut = start();
        click(loggedOut, R.id.btnForgotPassword);
        ResetPasswordActivity reset = next(loggedOut, ResetPasswordActivity.class);
        type(reset, R.id.txtEmail, "nobody@example.com");
        click(reset, R.id.btnResetPassword);
        waitForText(reset, "User not found");

        type(reset, R.id.txtEmail, "bob@example.com");
        click(reset, R.id.btnResetPassword);
        // The reset button is hidden once the request succeeds, which is what the test waits for.
        waitFor(() -> reset.findViewById(R.id.btnResetPassword).getVisibility() == View.GONE);
        assertTrue(shows(reset, "We have sent you an email"));
        // The stub server records the address the reset was asked for.
        assertTrue(server.passwordResets.contains("bob@example.com"));
    }

    @Test
    public void logOutLeavesNothingOfTheUserAndSignsInAgain() {
        MainActivity main = startSignedIn(newUser("Finn Example", "GB", "51.5", "-0.12"));

        menu(main, R.id.logout);

        // Logging out must clear both the signed-in state and the stored career info.
        assertFalse(ScheduitData.getInstance(main).isLoggedIn());
        assertNull(ScheduitData.getInstance(main).getCareerInfo());
        MainLoggedOut again = next(main, MainLoggedOut.class);
        // an account whose onboarding was left unfinished signs in to the onboarding
        StubServer.User unfinished = newUser("Una Unfinished", "GB", "51.5", "-0.12");
        // Without scheduit_profilecomplete in meta the account counts as unfinished, so signing in
        // leads to onboarding instead of MainActivity.
        unfinished.meta.remove("scheduit_profilecomplete");
        type(again, R.id.txtEmail, unfinished.email);
        type(again, R.id.txtPassword, "password");
        click(again, R.id.btnSignIn);
        waitFor(again::isFinishing);
        assertEquals("Una Unfinished", ScheduitData.getInstance(again).getCurrentUser().getDisplayName());
        next(again, YourIndustryActivity.class);
    }
}
