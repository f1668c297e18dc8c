/*
 * Enumerates four Server constants, declared in the order DEV, STG, PRD, PRE.
 */
package com.ixrarix.global.config

enum class Server {
    DEV, STG, PRD, PRE
}
