/*
 * Stand-in for com.android.ex.chips.AccountSpecifier of the AOSP chips library (not served by
 * Maven Central): the type the compose screen keeps its recipient adapters as. Called members
 * only, and the code calls none.
 */
package com.android.ex.chips;

public interface AccountSpecifier {
}
