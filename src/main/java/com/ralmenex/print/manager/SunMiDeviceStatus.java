/*
 * Exposes the DeviceManagerStatus codes under another name, adding nothing.
 */
package com.ralmenex.print.manager;

public interface  SunMiDeviceStatus extends DeviceManagerStatus  {
}
