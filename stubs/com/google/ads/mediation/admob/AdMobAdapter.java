// Stand-in for AdMob's adapter class: here it is only the key under which network extras are kept.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
