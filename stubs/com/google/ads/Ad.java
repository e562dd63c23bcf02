// Stand-in for the Google AdMob SDK's Ad: an ad service is not rebuilt here; this only names what
// an ad listener is told about.
package com.google.ads;

/**
 * Something that shows ads. AdView is the only one.
 */
public interface Ad
{
}
