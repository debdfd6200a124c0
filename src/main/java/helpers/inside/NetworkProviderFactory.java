package helpers.inside;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;

import helpers.inside.fb.FbNetwokProvider;
import helpers.inside.vk.VkNetworkProvider;

import scala.concurrent.ExecutionContext;

/**
 * Gives the provider of a network, running its work on the given context.
 */
public class NetworkProviderFactory {

    /**
     * Only Facebook and Vkontakte are served; any other network throws IllegalArgumentException.
     */
    public static NetworkProvider createProvider(SocialNetworks socialNetwork, ExecutionContext context) {
        switch (socialNetwork) {
            case Facebook:
                return FbNetwokProvider.getInstance(context);
            case Vkontakte:
                return VkNetworkProvider.getInstance(context);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

}
