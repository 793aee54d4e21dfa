/*
 * Declares the class PasswordEncoding, which has no members.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

public class PasswordEncoding {
}
