/*
 * Holds one visitor's contact details and a QR code string. The package-private constructor sets
 * all twelve fields once, and the getters read them back; no method here changes them afterwards.
 */
package com.melritix.android.si.enus;

public class VisitorObject {
	private int id;
	private String name;
	private String comName;
	private String comCountry;
	private String comTitle;
	private String email;
	private String comAddress;
	private String comTel;
	private String comMobile;
	private String comWebsite;
	private String qrCode;
	private int update;
	
	/**
	 * Only classes in this package can create instances; each argument is stored as given, null
	 * included, with no checks.
	 */
	VisitorObject(int id, String name, String comName, String comCountry, String comTitle, String email,
			String comAddress, String comTel, String comMobile, String comWebsite, String qrCode, int update) {

		this.id = id;
		this.name = name;
		this.comName = comName;
		this.comCountry = comCountry;
		this.comTitle = comTitle;
		this.email = email;
		this.comAddress = comAddress;
		this.comTel = comTel;
		this.comMobile = comMobile;
		this.comWebsite = comWebsite;
		this.qrCode = qrCode;
		this.update = update;
	}
	public int getUpdate() {
		return update;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}

	public String getComName() {
		return comName;
	}

	public String getComCountry() {
		return comCountry;
	}


	public String getComTitle() {
		return comTitle;
	}


	public String getEmail() {
		return email;
	}

	public String getComAddress() {
		return comAddress;
	}

	public String getComTel() {
		return comTel;
	}

	public String getComMobile() {
		return comMobile;
	}

	public String getComWebsite() {
		return comWebsite;
	}

	public String getQrCode() {
		return qrCode;
	}
}
