// Stand-in for the AppLovin MAX SDK (not the vendor's code): only what this project calls.
package com.applovin.mediation;

// The project reads nothing from the reward, so it carries no data.
public class MaxReward {
}
