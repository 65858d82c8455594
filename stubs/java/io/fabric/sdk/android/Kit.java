// Stand-in for Fabric's kit type: what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
