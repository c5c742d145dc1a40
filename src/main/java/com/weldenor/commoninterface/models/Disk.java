package com.weldenor.commoninterface.models;

/**
 * One disk of the storage device, as listed at its top level. Two disks are equal when name, label
 * and icon are equal, so a disk rebuilt from a listing matches the one kept by the controller.
 */
public class Disk {
    private String name;
    private String label;
    private String icon;

    public Disk(String name, String label, String icon) {
        this.name = name;
        this.label = label;
        this.icon = icon;
    }

    /**
     * Copies the three fields into a new, separate Disk.
     */
    public Disk(Disk disk) {
        this(disk.name, disk.label, disk.icon);
    }

    public String getName() {
        return name;
    }

    /**
     * Name of the disk in requests for a path on it; every path of a disk uses the disk's name.
     */
    public String getName(String path) {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares classes exactly, so a subclass instance never equals a plain Disk.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Disk other = (Disk) obj;
        return same(name, other.name) && same(label, other.label) && same(icon, other.icon);
    }

    private static boolean same(String a, String b) {
        // Null-safe: two nulls are equal, a null and a value are not.
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal disks always share a hash.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return 31 * result + (icon != null ? icon.hashCode() : 0);
    }
}
