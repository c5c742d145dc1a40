// Stand-in for Fabric's Kit (not served by Maven Central): the type Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
