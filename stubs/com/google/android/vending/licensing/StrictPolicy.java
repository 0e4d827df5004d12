// Stand-in for the Google Play Licensing library (LVL): the policy that allows only a licence the
// server confirmed; with no licence server here, none is ever confirmed.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
