/*
 * Dialog subclass that hands two callbacks to the runtime by name instead of handling them in
 * Java. Each constructor calls the matching Dialog constructor and then registers the new object
 * with Runtime.initInstance. onBackPressed and onDetachedFromWindow forward to
 * Runtime.callJSMethod with an empty argument array and a void result type.
 */
package com.tns.gen.android.app;

import android.app.Dialog;

public class Dialog_vendor_1_468971_n extends Dialog implements com.tns.NativeScriptHashCodeProvider {
 public Dialog_vendor_1_468971_n(android.content.Context param_0) {
  super(param_0);

  com.tns.Runtime.initInstance(this);
 }

 public Dialog_vendor_1_468971_n(android.content.Context param_0, int param_1) {
  super(param_0, param_1);

  com.tns.Runtime.initInstance(this);
 }

 protected Dialog_vendor_1_468971_n(android.content.Context param_0, boolean param_1, android.content.DialogInterface.OnCancelListener param_2) {
  super(param_0, param_1, param_2);

  com.tns.Runtime.initInstance(this);
 }

 public void onBackPressed() {
  java.lang.Object[] args = new java.lang.Object[0];
  // Dialog's own back handling is not called here, so whatever happens on back depends entirely on
  // the runtime-side method.
  com.tns.Runtime.callJSMethod(this, "onBackPressed", void.class, args);
 }

 public void onDetachedFromWindow() {
  java.lang.Object[] args = new java.lang.Object[0];
  com.tns.Runtime.callJSMethod(this, "onDetachedFromWindow", void.class, args);
 }

 /**
  * Exposes the superclass hashCode and equals under separate names, as required by the
  * NativeScriptHashCodeProvider interface the class implements.
  */
 public int hashCode__super() {
  return super.hashCode();
 }

 public boolean equals__super(java.lang.Object param_0) {
  return super.equals(param_0);
 }
}
