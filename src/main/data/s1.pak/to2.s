M/s2.pak
6/2.s
