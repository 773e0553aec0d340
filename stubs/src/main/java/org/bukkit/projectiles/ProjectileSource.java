// Bukkit API stand-in.
package org.bukkit.projectiles;

/**
 * Unlike Bukkit, declares no launchProjectile methods.
 */
public interface ProjectileSource {
}
