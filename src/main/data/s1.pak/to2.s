8stage=2
M/s2.pak
6/2.s
