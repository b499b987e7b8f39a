/*
 * Declares the user service interface, which has no members.
 */
package com.xyz.base.service.user.api

interface UserService
