package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/**
 * A model with a JSON wire form.
 */
public interface IDataModel {
    JSONObject getJson();
}
