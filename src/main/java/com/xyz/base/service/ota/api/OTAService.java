/*
 * Service interface that declares no methods, so it describes no requests.
 */
package com.xyz.base.service.ota.api;

public interface OTAService {

}
