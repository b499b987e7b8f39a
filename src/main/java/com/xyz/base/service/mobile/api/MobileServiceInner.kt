/*
 * Declares an empty service interface with no members.
 */
package com.xyz.base.service.mobile.api

interface MobileServiceInner
