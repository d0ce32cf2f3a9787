/*
 * Checks a login and password on its own thread and reports a status to a LoginCallback. For a
 * login with a local profile, it first fills in a missing key or hash from the server through a
 * fetch and a login check. It then compares digest(prefix + password, key) with the stored hash.
 * For an unknown login, it verifies the password at the server, fetches the profile details and
 * creates the local profile. On success the profile becomes the Kernel's current profile. Any
 * Throwable is reported as STATUS_FAILED.
 */
package app.boot;

import base.util.StoreContext;
import app.profile.Profile;
import app.profile.ProfileStore;
import app.service.request.AccountInfo;
import app.service.request.FetchRequest;
import app.service.request.FetchResult;
import app.service.request.LoginCheckRequest;
import app.service.request.ProfileDetailsRequest;
import app.service.request.ProfileDetailsResponse;

public class LoginProcessThread extends Thread {
    /**
     * Compared with the server's response codes and passed to the callback as the result.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_REJECTED = 3;
    private ProfileStore profiles;
    private LoginCallback callback;
    private String login;
    private char password[];

    public LoginProcessThread(ProfileStore profiles, LoginCallback callback, String login, char password[]) {
        super("Login Process");
        this.profiles = profiles;
        this.callback = callback;
        this.login = login;
        this.password = password;
    }

    public void run() {
        try {
            Profile profile = profiles.getProfile(login);
            if (profile != null) {
                String prefix = profile.getAccount().getPrefix();
                String key = profile.getAccount().getKey();
                String hash = profile.getAccount().getHash();
                String pw = new String(password);
                // key or hash missing locally: fetch them from the server
                if ((key.length() == 0) || (hash.length() == 0)) {
                    FetchRequest request = new FetchRequest(login);
                    FetchResult result = request.send();
                    if (result.getCode() == STATUS_OK) {
                        prefix = result.getPrefix();
                        key = result.getKey();
                        // The fetched prefix and key are written to the account before the check,
                        // so they remain even if the check fails.
                        profile.getAccount().setPrefix(prefix);
                        profile.getAccount().setKey(key);
                    } else {
                        callback.setResult(STATUS_UNAVAILABLE);
                        return;
                    }
                    // The token makes the proof differ per fetch. The check request carries the
                    // login, the token and this second digest, not tempHash itself.
                    String tempHash = StoreContext.digest(result.getPrefix() + pw, result.getKey());
                    String digest = StoreContext.digest(result.getToken() + tempHash, result.getKey());
                    LoginCheckRequest checkRequest = new LoginCheckRequest(login, result.getToken(), digest);
                    AccountInfo checkResult = checkRequest.send();
                    if (checkResult.getCode() == STATUS_OK) {
                        // Only a confirmed check stores tempHash; otherwise the stored hash stays
                        // as it was, and the comparison below decides.
                        profile.getAccount().setHash(tempHash);
                    }
                }
                // A null digest counts as a rejection, like a mismatch.
                String typedHash = StoreContext.digest(prefix + pw, key);
                if ((typedHash == null) || (!typedHash.equals(profile.getAccount().getHash()))) {
                    callback.setResult(STATUS_REJECTED);
                } else {
                    Kernel.getInstance().setCurrentProfile(profile);
                    callback.setResult(STATUS_OK);
                }
            } else {
                // no local profile: log in at the server and create one
                try {
                    FetchRequest request = new FetchRequest(login);
                    FetchResult result = request.send();
                    if (result.getCode() == STATUS_OK) {
                        String pw = new String(password);
                        String hash = StoreContext.digest(result.getPrefix() + pw, result.getKey());
                        String digest = StoreContext.digest(result.getToken() + hash, result.getKey());
                        LoginCheckRequest checkRequest = new LoginCheckRequest(login, result.getToken(), digest);
                        AccountInfo checkResult = checkRequest.send();
                        if (checkResult.getCode() == STATUS_OK) {
                            // The details request is keyed by the two seeds that the successful
                            // check returned.
                            ProfileDetailsRequest detailsRequest = new ProfileDetailsRequest(checkResult.getSeedA(), checkResult.getSeedB());
                            ProfileDetailsResponse details = detailsRequest.send();
                            if (details.getCode() == STATUS_OK) {
                                // The server key is stored in the salt position, and the third
                                // seed comes from the details rather than the check.
                                Profile newProfile = profiles.createProfile(login, hash, result.getKey(), result.getPrefix(), checkResult.getSeedA(), details.getSeedC(), details.getFirstName(), details.getLastName(), details.getEmail());
                                Kernel.getInstance().setCurrentProfile(newProfile);
                                callback.setResult(STATUS_OK);
                            } else {
                                callback.setResult(STATUS_FAILED);
                            }
                        } else {
                            callback.setResult(STATUS_REJECTED);
                        }
                    } else {
                        callback.setResult(STATUS_UNAVAILABLE);
                    }
                } catch (Throwable x) {
                    // Only failures on this path are caught here; the outer catch covers the
                    // local-profile path.
                    callback.setResult(STATUS_FAILED);
                }
            }
        } catch (Throwable x) {
            callback.setResult(STATUS_FAILED);
        }
    }
}
