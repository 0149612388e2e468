#!/system/bin/sh
# Flashes the CWM recovery image that Install CWM Recovery extracted onto the recovery partition.
dd if=/data/media/OuyaCWMrecovery6.0.3.2.img of=/dev/block/platform/sdhci-tegra.3/by-name/SOS
rm /data/media/OuyaCWMrecovery6.0.3.2.img
