// Stand-in for the Cosmic platform's data-centre account.
package kd.bos.dc.api.model;

public class Account {
	private final String accountId;
	private final String accountNumber;
	private final String accountName;

	public Account(String accountId, String accountNumber, String accountName) {
		this.accountId = accountId;
		this.accountNumber = accountNumber;
		this.accountName = accountName;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getAccountName() {
		return accountName;
	}
}
