package de.welvalor.ssh;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

/**
 * Answers JSch's questions from the login the user gave: the password for password and
 * keyboard-interactive logins (no key file: identity goes unused), and yes to every host key (no known_hosts file is kept).
 */
public class LoginUserInfo implements UserInfo, UIKeyboardInteractive {

	private String username, password;

	public LoginUserInfo(String username, String password, String identity) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean promptPassword(String message) {
		return password != null;
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(String message) {
		return true;
	}

	@Override
	public void showMessage(String message) {
		System.err.println("SSH: " + message);
	}

	@Override
	public String[] promptKeyboardInteractive(String destination, String name, String instruction,
			String[] prompt, boolean[] echo) {
		if (password == null)
			return null;
		String[] answers = new String[prompt.length];
		java.util.Arrays.fill(answers, password);
		return answers;
	}
}
