/*
 * Jackson-bound entry holding a page string and an ad_type string; any other JSON fields are
 * ignored.
 */
package com.renvirix.ShreeKrishnaRingtones.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RingtoneItem {

    @JsonProperty("page")
    public String page;

    @JsonProperty("ad_type")
    public String adType;

}
