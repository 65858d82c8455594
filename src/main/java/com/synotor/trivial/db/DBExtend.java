/*
 * Carries one public array field, INSERT_DEFAULT, which starts out empty.
 */
package com.synotor.trivial.db;

public class DBExtend {

	public String[] INSERT_DEFAULT = new String[0];
}
