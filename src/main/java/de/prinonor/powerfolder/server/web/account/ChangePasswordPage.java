package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.CaptchaUtil;
import de.prinonor.powerfolder.server.web.security.RecaptchaVerifier;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password reset page: handles recovery mail requests, shows the reset form, and applies the new
 * password.
 */
public class ChangePasswordPage extends VelocityPage {

	private static final String RESET_TOKEN_PARAM = "resetToken";

	/// === Recovery rate-limiting ===
	/// Maximum recovery requests per rate-limit window.
	static final int MAX_ATTEMPTS = 5;
	/// Window for rate-limit tracking (milliseconds).
	static final long RATE_WINDOW_MILLIS = 60_000L;
	/// Per-username cooldown between successive recovery mails to the same
	/// account. Prevents a flood of requests from spamming the mailbox and
	/// from replacing the issued token again and again.
	private static final long COOLDOWN_MILLIS = 60_000L;

	/// Per-username last-request timestamps for cooldown enforcement
	private static final Map<String, Long> lastRequestTimes =
			new ConcurrentHashMap<>();

	public ChangePasswordPage(Controller controller) {
		super(controller);
	}

	@Override
	public String getTemplateFilename() {
		return "picasso/pages/extern/change_password.vm";
	}
	
	@Override
	public void doRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Captcha settings go into the template before any branch runs, so every outcome below can
		// render them.
		getContext().put("isCaptchaEnabled", de.prinonor.powerfolder.server.web.security.CaptchaUtil.isCaptchaEnabled(getController()));
		getContext().put("captchaProvider", de.prinonor.powerfolder.server.web.security.CaptchaUtil.getCaptchaProvider(getController()));
		getContext().put("captchaSiteKey", de.prinonor.powerfolder.server.web.security.CaptchaUtil.getCaptchaSiteKey(getController()));
		getContext().put("recaptchaV3", de.prinonor.powerfolder.server.web.security.CaptchaUtil.isRecaptchaV3Enabled(getController()));

		if ("get".equalsIgnoreCase(request.getMethod())) {
			// ?action=recover → JSON recovery request
			if ("recover".equalsIgnoreCase(request.getParameter("action"))) {
				// The JSON recovery call returns here and skips the statusCode entry at the end.
				handleRecoveryRequest(request, response);
				return;
			}
			// Throttle token submission attempts (recovery requests have their own cooldown)
			RequestUtil.throttleRequest(request);
			String resetToken = request.getParameter(RESET_TOKEN_PARAM);
			getContext().put("resetToken", VelocityTools.escapeXSite(resetToken));

			/// 410 when a token1 parameter is present or the given reset token
			/// doesn't match an active password-reset token.
			if (StringUtils.isNotBlank(request.getParameter("token1"))
					|| (StringUtils.isNotBlank(resetToken) && findResetToken(resetToken) == null)) {
				// Status only; the page still renders and the template reads the status.
				response.setStatus(HttpServletResponse.SC_GONE);
			} else if (StringUtils.isBlank(resetToken)) {
				// No token at all — bad request
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}

		} else if ("post".equalsIgnoreCase(request.getMethod())) {
			RequestUtil.throttleRequest(request);
			applyNewPassword(request, response);
		}

		// Read after the branches so the template sees 409/406/403/412/410/404/400, or the default
		// when the token is valid.
		getContext().put("statusCode", response.getStatus());
	}

	// ────────────────────────────────────────────────────────────────────────────

	private void applyNewPassword(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String password  = request.getParameter("password");
		String password2 = request.getParameter("password_confirmation");

		// A missing password or a confirmation mismatch gives 409.
		if (password == null || !password.equals(password2)) {
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			return;
		}

		// Reject passwords that don't satisfy the Unix password policy
		if (!LoginUtil.satisfiesUnixPolicy(password)) {
			// Cheap local checks run before the captcha call and before any token lookup.
			response.setStatus(406); // Not Acceptable
			return;
		}

		// CAPTCHA gate — must pass before any state changes occur
		if (CaptchaUtil.isCaptchaEnabled(getController()) && !CaptchaUtil.verifyCaptcha(getController(), request)) {
			logInfo("CAPTCHA rejected password change from " + request.getRemoteAddr());
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		String resetToken = request.getParameter(RESET_TOKEN_PARAM);

		// Blank resetToken — precondition failed
		if (StringUtils.isBlank(resetToken)) {
			response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
			return;
		}

		Token token = findResetToken(resetToken);
		if (token == null) {
			// Token doesn't match any active password-reset token — gone
			response.setStatus(HttpServletResponse.SC_GONE);
			return;
		}

		Account acc = getDAOProvider().getAccountDAO()
				.findByOID(token.getPasswordResetAccountOID());
		if (acc == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The account is stored before its tokens are deleted. If the store fails, the link still
		// works.
		acc.setPasswordSalted(password);
		getDAOProvider().getAccountDAO().store(acc);
		// The presented token goes first; the account-wide delete then also removes login and
		// other tokens.
		getDAOProvider().getTokenDAO().delete(token);
		// Revoke all other tokens for this account
		getDAOProvider().getTokenDAO().deleteByAccountOID(acc.getOID());

		// Remove all devices so that re-login from the client forces re-auth with the new password.
		for (MemberInfo device : acc.getDevices()) {
			// Each device record is deleted and its node shut down, forcing clients to log in
			// again.
			getDAOProvider().getMemberInfoDAO().delete(device);
			device.getNode(getController(), true).shutdown();
		}

		logInfo("Reset/Set new password on account " + acc.getUsername() +
				" from " + request.getRemoteAddr());

		response.sendRedirect(getURL("login?Email=" + acc.getUsername() + "&passwordChanged=true"));
	}

	// ────────────────────────────────────────────────────────────────────────────
	// JSON recovery request handling (GET ?action=recover)

	private void handleRecoveryRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Rate-limit: max MAX_ATTEMPTS per RATE_WINDOW_MILLIS.
		RequestUtil.checkRateLimit(request, "pw-recover", MAX_ATTEMPTS, RATE_WINDOW_MILLIS);

		// Rate limit: 5 requests per 60000 ms under "pw-recover", counted before captcha or
		// lookup.
		RequestUtil.setJsonResponseHeaders(response);
		Translator t = Translator.findOrCreate(request, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), null);

		// Optional reCAPTCHA v3 — verify token server-side before doing anything else.
		if (CaptchaUtil.isRecaptchaV3Enabled(getController())) {
			String v3Token = request.getParameter("g-recaptcha-v3-token");
			boolean ok = StringUtils.isNotBlank(v3Token)
					&& RecaptchaVerifier.verifyWithScore(v3Token,
							RecaptchaVerifier.secretKey(getController()),
							RecaptchaVerifier.scoreThreshold(getController()));
			if (!ok) {
				logInfo("reCAPTCHA rejected password recovery from " + request.getRemoteAddr());
				sendMessageWithStatus(request, response, t.get("api.action_not_allowed"), HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}

		String email = request.getParameter("username");
		if (StringUtils.isBlank(email)) {
			sendMessageWithStatus(request, response, t.get("api.missing_parameters"), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Per-username cooldown (one mail per COOLDOWN_MILLIS per account). Prevents
		// repeated requests from replacing the token and spamming the mailbox.
		String normalised = email.toLowerCase().trim();
		// Checked before the account lookup, so unknown names use up a cooldown slot just like
		// real ones.
		long waitMs = checkCooldown(normalised);
		if (waitMs > 0) {
			// Rounds up and never reports 0. Example: 200 ms left gives 1 s, and 15000 ms gives 15
			// s.
			long waitSec = Math.max(1, (long) Math.ceil(waitMs / 1000.0));
			sendCooldownResponse(response, waitSec);
			return;
		}

		Account acc = getDAOProvider().getAccountDAO().findByNameOrEmail(normalised);

		// Whether the account exists is not revealed — uniform 200 response regardless.
		if (acc == null) {
			logInfo("Password recovery requested for unknown account from " + request.getRemoteAddr());
			sendMessageWithStatus(request, response, t.get("api.data_created"), HttpServletResponse.SC_OK);
			return;
		}

		if (acc.getActivationDate() == null) {
			// Account not yet activated — send registration mail instead of reset
			resendActivationMail(acc);
			sendMessageWithStatus(request, response, t.get("api.data_created"), HttpServletResponse.SC_OK);
			return;
		}

		// Externally authenticated accounts have no local password — no reset mail
		// is sent, but the response is the same uniform 200 as on the success path.
		if (acc.authByLDAP() || acc.authByShibboleth() || acc.authByRADIUS()) {
			logInfo("Password recovery requested for externally-authenticated account from "
					+ request.getRemoteAddr() + " — no reset mail sent");
			sendMessageWithStatus(request, response, t.get("api.data_created"), HttpServletResponse.SC_OK);
			return;
		}

		if (sendResetMail(request, acc)) {
			sendMessageWithStatus(request, response, t.get("api.data_created"), HttpServletResponse.SC_OK);
		} else {
			// Only the reset-mail path can fail visibly, with a 500 when rendering or sending
			// fails.
			sendMessageWithStatus(request, response, t.get("api.server_error"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	// ────────────────────────────────────────────────────────────────────────────
	// Cooldown

	/// Atomically checks + records the last-request timestamp for a username.
	/// Returns time remaining if in cooldown, 0 if allowed (slot is recorded).
	///
	/// Uses ConcurrentHashMap.merge(...) to make the check-and-set atomic — without
	/// this, two parallel requests for the same username could both read the same
	/// old timestamp, both pass the cooldown check, and both send a mail.
	/// With merge(), only one thread in the pair proceeds to send;
	/// the other gets the same response as if it had been a normal cooldown hit.
	static long checkCooldown(String usernameLower) {
		// Blank names are allowed through and never recorded.
		if (StringUtils.isBlank(usernameLower)) return 0;
		String key = usernameLower.toLowerCase().trim();
		long now = System.currentTimeMillis();
		// merge() runs the remap function atomically for the key.
		// We capture whether we won the recording race via the long array trick.
		long[] remaining = { 0 };
		// On the first request for a key, merge stores now without calling the function, so
		// remaining stays 0. Example: a previous request at t=0 and a new one at t=45000 gives
		// remaining 15000, and the stored time stays 0.
		lastRequestTimes.merge(key, now, (oldVal, newVal) -> {
			if (newVal - oldVal < COOLDOWN_MILLIS) {
				// Cooldown active — don't update the timestamp; report remaining time.
				remaining[0] = COOLDOWN_MILLIS - (newVal - oldVal);
				return oldVal;
			}
			// Cooldown passed — record this request's timestamp and let caller proceed.
			return newVal;
		});
		// Opportunistic cleanup — only fires when the map is huge. Bounds memory
		// regardless of how many distinct usernames we've seen.
		if (lastRequestTimes.size() > 50_000) {
			// Sweeps only once more than 50000 names are held. It drops entries older than one
			// cooldown, which can no longer block anyone.
			lastRequestTimes.entrySet().removeIf(e -> now - e.getValue() > COOLDOWN_MILLIS);
		}
		return remaining[0];
	}

	/**
	 * Body is {statusCode: 429, cooldownSeconds: n}. A JSON error is rethrown as IOException.
	 */
	private void sendCooldownResponse(HttpServletResponse response, long waitSeconds) throws IOException {
		RequestUtil.setJsonResponseHeaders(response);
		try {
			JSONObject obj = new JSONObject();
			obj.put("statusCode", 429);
			obj.put("cooldownSeconds", waitSeconds);
			obj.write(response.getWriter());
			response.setStatus(429);
			response.flushBuffer();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	// ────────────────────────────────────────────────────────────────────────────

	private void resendActivationMail(Account acc) {
		Runnable task = () -> {
			// If no AccountService is registered, no mail is sent and nothing is reported.
			AccountServiceImpl accounts =
					(AccountServiceImpl) RemoteServiceRegistry.getService(getController(), AccountService.class);
			if (accounts != null) {
				accounts.triggerRegistrationMail(acc, true);
			}
		};
		getController().getIOProvider().startIO(task);
	}

	private boolean sendResetMail(HttpServletRequest request, Account acc) {
		VelocityContext context = new VelocityContext();
		this.skinManager.applySkin(context, this.skinManager.getSkinForAccount(acc));

		// Building the URL stores a fresh token and deletes earlier password_reset tokens, so
		// older links stop working.
		context.put("resetURL", createResetUrl(getController(), acc));
		context.put("account", acc);
		Translator t = Translator.findOrCreate(request, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), acc);
		context.put("t", t);
		context.put("language", acc.getLanguage());
		context.put("targetName", acc.getDisplayName());
		String mailText = EmailTemplate.PASSWORD_RECOVER.render(getController(), context, acc);

		// A template that renders nothing counts as a send failure.
		if (mailText == null) return false;

		String recipient = MailService.getInstance(getController()).getEmailAddress(acc);
		if (recipient == null)
			recipient = MailService.getInstance(getController()).getDefaultSender();

		return MailService.getInstance(getController()).sendMail(recipient, t.get("mail.subject.password_recovery"), mailText);
	}

	// ────────────────────────────────────────────────────────────────────────────
	// Token helpers

	/// Looks up a password-reset token by the secret presented in the URL.
	/// After finding the row by id, calls Token.validate() on the secret.
	private Token findResetToken(String rawSecret) {
		// Returns null for a blank id, an unknown row, a token that is not a password reset, or a
		// secret that fails validate().
		String id = Token.extractId(rawSecret);
		if (StringUtils.isBlank(id)) return null;
		Token t = getDAOProvider().getTokenDAO().findByID(id);
		return (t != null && t.isPasswordReset() && t.validate(rawSecret)) ? t : null;
	}

	/// Creates and persists a new password-reset token for the account, returns the URL.
	public static String createResetUrl(Controller controller, Account acc) {
		// Accounts that are not yet activated, or have no password, get an initial-password token
		// instead of a reset token.
		boolean initialToken = acc.getActivationDate() == null || StringUtils.isBlank(acc.getPassword());
		return buildResetUrl(controller, acc, initialToken
				? Token.newInitialPasswordToken(acc.getOID())
				: Token.newPasswordResetToken(acc.getOID()));
	}

	/// Creates an after-migration password token and returns the reset URL.
	public static String createMigrationResetUrl(Controller controller, Account acc) {
		return buildResetUrl(controller, acc, Token.newAfterMigrationPasswordToken(acc.getOID()));
	}

	/// Deletes any existing password-reset tokens for the account, stores the new
	/// token, and constructs the GET /changepassword URL.
	private static String buildResetUrl(Controller controller, Account acc, Token t) {
		TokenDAO dao =
				DAOProvider.getInstance(controller).getTokenDAO();
		// Deletes only tokens stored under "password_reset:" plus this account's OID.
		for (Token old : dao.findByPrefix("password_reset:" + acc.getOID())) {
			dao.delete(old);
		}
		// Generated before store so the persisted token matches the secret placed in the URL.
		String rawSecret = t.generateSecret();
		dao.store(t);
		return WebUrls.buildUrl(controller, "/changepassword") + "?" + RESET_TOKEN_PARAM
				+ "=" + VelocityTools.URLEncode(rawSecret);
	}
}
