/*
 * Stand-in for the NativeScript runtime's interface through which it reaches a generated class's
 * inherited hashCode and equals.
 */
package com.tns;

public interface NativeScriptHashCodeProvider {

    int hashCode__super();

    boolean equals__super(Object other);
}
