// Stand-in for the Cosmic platform's data-centre accounts: one account per id, named by its id.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
	public static Account getAccountById(String accountId) {
		return new Account(accountId, accountId, accountId);
	}
}
