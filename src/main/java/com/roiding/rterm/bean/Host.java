/*
 * Serializable record of one saved terminal host: connection settings (protocol, address, port,
 * encoding, login), screen size, article settings and auto-login strings. The fields are plain get
 * and set pairs. The auto-login flag is kept as an int, with an extra boolean setter that stores 1
 * or 0. DBUtils writes and reads these records column by column.
 */
package com.roiding.rterm.bean;

import java.io.Serializable;

public class Host implements Serializable {

	/**
	 * A fixed serial version keeps serialized hosts readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	/**
	 * The same spelling is used for the column name in DBUtils.
	 */
	private String protocal;
	private String host;
	/**
	 * A plain int; nothing here checks its range.
	 */
	private int port;
	private String encoding;
	private String user;
	/**
	 * Held as plain text here and, through DBUtils, in the pass column.
	 */
	private String pass;
	/**
	 * Screen width and height have no column in DBUtils, so a host read back from the database has
	 * 0 for both.
	 */
	private int screenWidth;
	private int screenHeight;
	private String articlemode;
	private String articlebottom;
	private String articletop;
	private String autologinname;
	private String autologinpass;
	private String autologinduplicate;
	private String autologinanykey;
	private String autologinstop;
	/**
	 * Auto-login flag as an int. The boolean setter stores 1 for true and 0 for false, while the
	 * int setter accepts any value.
	 */
	private int autologin;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProtocal() {
		return protocal;
	}

	public void setProtocal(String protocal) {
		this.protocal = protocal;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public String getArticlemode() {
		return articlemode;
	}

	public void setArticlemode(String articlemode) {
		this.articlemode = articlemode;
	}

	public String getArticlebottom() {
		return articlebottom;
	}

	public void setArticlebottom(String articlebottom) {
		this.articlebottom = articlebottom;
	}

	public String getArticletop() {
		return articletop;
	}

	public void setArticletop(String articletop) {
		this.articletop = articletop;
	}

	public String getAutologinname() {
		return autologinname;
	}

	public void setAutologinname(String autologinname) {
		this.autologinname = autologinname;
	}

	public String getAutologinpass() {
		return autologinpass;
	}

	public void setAutologinpass(String autologinpass) {
		this.autologinpass = autologinpass;
	}

	public String getAutologinduplicate() {
		return autologinduplicate;
	}

	public void setAutologinduplicate(String autologinduplicate) {
		this.autologinduplicate = autologinduplicate;
	}

	public String getAutologinanykey() {
		return autologinanykey;
	}

	public void setAutologinanykey(String autologinanykey) {
		this.autologinanykey = autologinanykey;
	}

	public String getAutologinstop() {
		return autologinstop;
	}

	public void setAutologinstop(String autologinstop) {
		this.autologinstop = autologinstop;
	}

	public int getAutologin() {
		return autologin;
	}

	public void setAutologin(int autologin) {
		this.autologin = autologin;
	}

	/**
	 * Overload that maps true to 1 and false to 0; getAutologin returns the int in both cases.
	 */
	public void setAutologin(boolean autologin) {
		this.autologin = autologin ? 1 : 0;
	}
}
