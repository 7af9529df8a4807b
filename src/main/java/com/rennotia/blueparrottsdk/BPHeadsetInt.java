package com.rennotia.blueparrottsdk;

/**
 * The SDK's own view of the headset implementation.
 */
interface BPHeadsetInt extends BPHeadset {
}
