/*
 * Jackson target for the ad configuration response: ResultCode, Message and a data list of
 * RingtoneItem entries, with unknown JSON fields ignored.
 */
package com.renvirix.ShreeKrishnaRingtones.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdConfigItem {
    @JsonProperty("ResultCode")
    public Integer resultCode;

    @JsonProperty("Message")
    public String message;

    @JsonProperty("data")
    public ArrayList<RingtoneItem> data;
}
