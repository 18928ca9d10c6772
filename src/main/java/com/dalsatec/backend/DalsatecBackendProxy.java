package com.dalsatec.backend;

import org.json.JSONObject;

/**
 * A backend proxy that the IVR's backend host loads and calls with the flat JSON parameters of one
 * request. The answer holds the proxy's "backendOutput" and "log_str" strings.
 */
public interface DalsatecBackendProxy {
	public JSONObject callBackend(JSONObject requestParameters);
}
