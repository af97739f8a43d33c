M/s1.pak
6/1.s
