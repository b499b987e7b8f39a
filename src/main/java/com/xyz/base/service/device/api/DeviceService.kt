/*
 * Declares an empty interface with no members, so implementing it adds no methods.
 */
package com.xyz.base.service.device.api

interface DeviceService
