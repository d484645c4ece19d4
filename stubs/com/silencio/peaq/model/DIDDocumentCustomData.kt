/*
 * Stand-in for the peaq identity SDK's DIDDocumentCustomData in this project's build, because that
 * SDK can't be had from any registry here. One entry becomes one service of the DID document.
 */
package com.silencio.peaq.model

data class DIDDocumentCustomData(
    val id: String,
    val type: String,
    val serviceEndpoint: String? = null,
    val data: String? = null
)
