/*
 * Stand-in for the maker's license library, which no registry serves: a license that the licence server hands out.
 * The module calls none of its members.
 */
package com.zalvono.license.domain;

public class License {
}
