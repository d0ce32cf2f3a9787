/*
 * Creates a new account on its own thread and reports the outcome to a LoginCallback. The
 * constructor only stores the inputs; run() does the work once the thread is started. run() sends
 * a CreateLoginRequest with the login, password, names and email. On code STATUS_OK it derives the
 * local hash from the server's prefix and salt, stores a new profile, makes it the Kernel's
 * current profile and reports success. It then sends two newsletter requests if the user asked to
 * subscribe. Any other code goes to the callback unchanged.
 */
package app.boot;

import java.util.Locale;

import base.util.StoreContext;
import app.profile.Profile;
import app.profile.ProfileStore;
import app.service.request.CreateLoginRequest;
import app.service.request.CreateLoginResponse;
import app.service.request.NewsletterRequest;

public class CreateLoginThread extends Thread {
    /**
     * These values are compared directly with the server's response code and also handed to the
     * callback, so they must match the codes the service returns.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_REJECTED = 3;
    private ProfileStore profileStore;
    private LoginCallback callback;
    private String login;
    private char password[];
    private String firstName;
    private String lastName;
    private String email;
    private boolean subscribe;

    public CreateLoginThread(ProfileStore profileStore, LoginCallback callback, String login, char password[], String firstName, String lastName, String email, boolean subscribe) {
        super("Login Creator");
        this.profileStore = profileStore;
        this.callback = callback;
        this.login = login;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.subscribe = subscribe;
    }

    public void run() {
        String pw = new String(password);
        CreateLoginRequest request = new CreateLoginRequest(login, pw, firstName, lastName, email);
        CreateLoginResponse response = request.send();
        if (response.getCode() == STATUS_OK) {
            // The hash is digest(prefix + password, salt). LoginProcessThread later recomputes
            // digest(prefix + password, key) for a local login and compares it with the stored
            // hash.
            String hash = StoreContext.digest(response.getPrefix() + pw, response.getSalt());
            Profile profile = profileStore.createProfile(login, hash, response.getSalt(), response.getPrefix(), response.getSeedA(), response.getSeedB(), firstName, lastName, email);
            Kernel.getInstance().setCurrentProfile(profile);
            // The success result is reported before the newsletter requests, so the callback does
            // not wait on them.
            callback.setCreateResult(STATUS_OK);
            if (subscribe) {
                // Country and language come from the JVM default locale, which Kernel.initialize
                // may already have replaced through the "forcelocale" preference.
                String country = Locale.getDefault().getCountry();
                String lang = Locale.getDefault().getLanguage();
                // The two requests differ only in their last argument; each is sent and its result
                // ignored.
                new NewsletterRequest(email, country, lang, "1").send();
                new NewsletterRequest(email, country, lang, "2").send();
            }
        } else {
            // Every other code (STATUS_FAILED, STATUS_UNAVAILABLE, STATUS_REJECTED) is reported as it is.
            callback.setCreateResult(response.getCode());
        }
    }
}
