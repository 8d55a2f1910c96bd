// Stand-in for a transport library's marker interface (shrunk name): nothing of it is overridden.
package x9

interface h_2
