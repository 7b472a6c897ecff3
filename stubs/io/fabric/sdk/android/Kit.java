// Stand-in for the Fabric kit base class, offline: a marker for what Fabric.with accepts; keeps nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
