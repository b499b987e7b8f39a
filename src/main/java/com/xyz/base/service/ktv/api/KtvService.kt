/*
 * Declares an empty interface with no members to implement.
 */
package com.xyz.base.service.ktv.api

interface KtvService
