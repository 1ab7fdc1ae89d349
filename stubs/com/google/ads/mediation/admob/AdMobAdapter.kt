// Stand-in for the AdMob mediation adapter class, used only as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
