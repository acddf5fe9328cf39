# Part of the stand-ins for the Zendeno profiler's jpexport and jpcompare tools.
# write_parts <sources> {<name> [-<option>=<value>...] <file>}...: writes to each file
# one line with its name, its options and the sources.
write_parts() {
    sources=$1
    shift
    while [ $# -gt 0 ]; do
        name=$1
        shift
        options=
        while [ $# -gt 1 ] && [ "${1#-}" != "$1" ]; do
            options="$options $1"
            shift
        done
        mkdir -p "$(dirname "$1")"
        echo "$name$options $sources" > "$1"
        shift
    done
}
