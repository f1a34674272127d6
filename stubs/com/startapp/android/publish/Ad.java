/* Stand-in for the StartApp ad SDK's ad (not the real SDK). */
package com.startapp.android.publish;

public class Ad {
}
